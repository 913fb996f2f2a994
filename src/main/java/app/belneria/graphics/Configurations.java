/*
 * Builds and runs an administrator settings window with three tabs: general preferences, tariffs
 * per group, and the assignment of numbered posts to groups. General settings are written to
 * PreferencesApp keys as they are edited. Group data lives in rows of the GROUPEPOSTES table
 * reached through DB, where each row keeps its posts as a JSON array string and its tariffs as a
 * JSON object string. updateListConsole caches those rows in consoles_ and refills the two group
 * choice boxes, and the listeners on those boxes then load the chosen group into the Tarifs or
 * Postes tab. Group and post changes first ask gestion whether posts are still on. When the window
 * is hidden, gestion is refreshed with the EDIT_GROUP_POST and PORT_EDIT flags gathered in the
 * meantime.
 */
package app.belneria.graphics;

import app.belneria.componant.Componant;
import app.belneria.componant.OptionIcon;
import app.belneria.componant.PreferencesApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Construction is the only entry point. The window is built and shown from the constructor only
 * when typeAdmin is 1. Otherwise the instance just loads the group rows, fills the choice boxes
 * and collects the used posts.
 */
public class Configurations {

    /**
     * Group table of the general tab, with one ConsoleTableLine per GROUPEPOSTES row that has a
     * label and a positive id. formAddGroup creates it and updateListConsoles refills it.
     */
    TableView group_list = null;

    /**
     * Main controller: it supplies the admin account, the main window and the count of posts
     * switched on, and it receives the refresh calls when this window closes.
     */
    private Gestion gestion = null;
    private Stage frame_parent = null;
    private Stage frame;
    private Map<String, String> adminAccount = null;
    /**
     * Parsed from the admin account's "typeAdmin" entry. Only the value 1 opens the window, and a
     * non-numeric value makes the constructor throw NumberFormatException.
     */
    private int typeAdmin = 0;
    // selected tariff row + 1, 0 when nothing is selected
    private int indexTarif = 0;
    private int INDEX_CONSOLE = 0;


    /**
     * Number of post slots offered in the available list: 26 * 26 = 676, so reloadListPostDispo
     * considers posts 1 to 676.
     */
    public int LIMIT_POST = 26 * 26;

    private VBox parent = null;

    /**
     * Holds the style 1 panels of the posts in the group chosen in SelectPostG.
     */
    private VBox ListCurrentGroup = new VBox();
    /**
     * Holds the style 2 panels of the posts that belong to no group.
     */
    private VBox ListPostesDispo = new VBox();

    private DB dataBase = null;
    /**
     * Width and Height are the window size computed in the constructor, and every layout ratio in
     * this class is taken from them.
     */
    private double popupX, popupY, Width, Height, W, H;
    private String title = "Configurations";
    /**
     * idGroupe of the group chosen in the Tarifs tab. It starts as "", and it is null right after
     * a selection change until a row with a matching label is found.
     */
    private String current_tarif_id = "";
    /**
     * idGroupe of the group chosen in the Postes tab. It follows the same rules as
     * current_tarif_id and is read by the buttons of the post panels.
     */
    private String current_grp_id = "";
    /**
     * Label of the tariff loaded for editing. While it is non-null, save removes that key before
     * putting the new one, so a renamed tariff replaces the old entry instead of sitting beside
     * it.
     */
    private String prc_edit = null;
    private TabPane TabParent = null;
    private Tab[] tabs = null;
    /**
     * Horizontal margin of the general lines, 5% of Width, for example 38.4 when Width is 768.
     */
    double margin_left_right = 0;
    /**
     * Usable width of a settings line, 90% of Width, for example 691.2 when Width is 768.
     */
    double width_line_check = 0;
    /**
     * Maps each display name shown in the icon combo to the suffix stored as iconGroup. The suffix
     * becomes "/resources/media/icon-<suffix>.png". JSONObject is a HashMap, so the combo lists
     * the names in hash order, not in insertion order.
     */
    private JSONObject icons_list = new JSONObject();
    /**
     * Tariffs of the current group, read again from the database before each edit or delete.
     */
    private JSONObject current_tarifs;

    /**
     * Every positive post number found in any group's listPostesGroupe, rebuilt by updatePosteUse.
     * A post listed in two groups appears twice.
     */
    private JSONArray POSTES_USE = new JSONArray();

    /**
     * Cached GROUPEPOSTES rows. panelPost updates listPostesGroupe in these maps directly after a
     * successful database update.
     */
    List<Map<String, String>> consoles_ = null;

    /**
     * Group chooser of the Tarifs tab. Index 0 is always the "Sélectionner un groupe" placeholder.
     */
    ChoiceBox selectBox = null;
    /**
     * Group chooser of the Postes tab, with the same placeholder at index 0.
     */
    ChoiceBox SelectPostG = null;

    /**
     * Set to true before the "posts still on" confirmation and set to false by its cancel
     * callback. Callers read it right after Componant.confirm returns, so the outcome depends on
     * whether confirm runs its callbacks before it returns.
     */
    boolean CONTINUE_ACTION = false;
    /**
     * Set by edits to the serial port or the WiFi IP. When the window closes, it makes
     * updateListConsole(true) ask gestion to initialise the serial port again.
     */
    boolean PORT_EDIT = false;


    /**
     * Set when a group is added or posts are moved. It is passed to gestion on close so the main
     * window redraws its groups.
     */
    boolean EDIT_GROUP_POST = false;
    /**
     * loadGroupPostes reloads consoles_ from the database only on its first call. After that it
     * relies on the cache that panelPost keeps current.
     */
    boolean FIRST_LOAD = true;

    /**
     * Refers to this instance, so that anonymous handlers can pass it to ConsoleTableLine, where
     * this would mean the handler.
     */
    Configurations context;
    PreferencesApp preferences;
    ProcessDialog dialog;

    String devise_app = "";

    /**
     * Price label created in getTarifContent. The currency listener rewrites it on each edit.
     */
    Label title_tarif_price;

    /**
     * Set at the end of the constructor. panelPost leaves the icon empty while this is null.
     */
    Image post_image = null;


    /**
     * Reads the admin account, sizes the window from the primary screen, loads the group rows and
     * used posts, and opens the window for typeAdmin 1. For example, 1920x1080 gives Width 768 and
     * Height 810. A 1024 wide screen gives 409.6, which is below 500, so Width becomes 1024 - 20 =
     * 1004.
     */
    public Configurations (Gestion gestion, Stage frame){

        dialog = new ProcessDialog();
        context = this;
        this.frame = frame;
        this.gestion = gestion;
        this.adminAccount = this.gestion.getAdmin();
        this.frame_parent = this.gestion.fenetre;
        // A missing entry counts as "0", so the window stays closed.
        this.typeAdmin = Integer.parseInt(this.adminAccount.getOrDefault("typeAdmin", "0"));

        selectBox = new ChoiceBox();
        SelectPostG = new ChoiceBox();
        this.preferences = new PreferencesApp();

        Rectangle2D screen = Screen.getPrimary().getBounds();
        this.Width = screen.getWidth();
        this.Height = screen.getHeight();
        double old_W = this.Width;
        this.Width = (this.Width * 40) / 100;
        this.Height = (this.Height * 75) / 100;
        // Below 500 pixels, 40% of the screen is too narrow, so nearly the whole screen width is
        // used instead.
        this.Width = (this.Width < 500) ? old_W - 20 : this.Width;


        // The database must exist before updateListConsole, which does nothing when dataBase is
        // null.
        dataBase = new DB();
        parent = new VBox();
        TabParent = new TabPane();

        this.margin_left_right = (this.Width * 5) / 100;
        this.width_line_check = (this.Width * 90) / 100;

        // EDIT_GROUP_POST is still false here, so this only caches the rows and fills the choice
        // boxes, without notifying gestion.
        this.updateListConsole(EDIT_GROUP_POST);

        // Must follow updateListConsole, because it reads the consoles_ that the call just filled.
        this.updatePosteUse();

        this.icons_list.put("Touche O", "o");
        this.icons_list.put("Touche Manette", "touche");
        this.icons_list.put("Manette", "allconsole");
        this.icons_list.put("PS", "ps2");
        this.icons_list.put("XBOX", "xbox");

        // When a new stage is shown, showAndWait blocks, so the lines after this call run only
        // once the window is closed.
        if (this.typeAdmin == 1){
            this.open_frame();
        }

        try {
            // A failure to load the image is ignored, and post_image stays null.
            post_image = new Image(Componant.getThisPath("/resources/media/post.png"));
        }catch (Exception e){}
    }




    /**
     * Builds the three tabs, binds every general field directly to a preference key, and then
     * shows the window or fills the given stage. Each field saves on every change, so the general
     * tab has no save button.
     */
    private void open_frame() {

        String devise = this.preferences.get("deviseGC", "");
        String storedSerialPort = this.preferences.get("serialPortGC", "");
        String lmtR = this.preferences.get("limiteRapportGC", "0");
        String WiFiMode = this.preferences.get("WiFiModeGC", "0");
        String WiFiIP = this.preferences.get("WiFiIPGC", "");
        // A stored value that is not a number makes parseInt throw here, before any widget is
        // shown.
        int limiteR = (lmtR != null) ? Integer.parseInt(lmtR) : 0;

        // The order fixes the tab indexes used below: 0 is general, 1 is tariffs and 2 is posts.
        String[] titles = new String[]{"Generale", "Tarifs", "Postes"};
        Label title_page = new Label(this.title);
        Label serialWifiText = new Label();

        VBox[] tabContentParent = new VBox[titles.length];

        VBox generalSettings = new VBox();

        // Built before the tabs. It also fills group_list, which updateListConsoles needs to
        // exist.
        TitledPane pane_groupes = this.formAddGroup();

        TextField devise_input = new TextField();
        TextField serialPort = new TextField();
        TextField wifiIp = new TextField();
        ChoiceBox autorizaRapport = new ChoiceBox();
        CheckBox serialWiFi = new CheckBox();

        HBox autoriz_rapport = this.lineSetting("Autorisation aux rapports", autorizaRapport);
        HBox serialWifiBox = new HBox();
        HBox devise_bloc = this.lineSetting("Devise", devise_input);
        HBox serial_port = this.lineSetting("Serial Port", serialPort);
        HBox serial_wifi = this.lineSetting("WiFi Serial", serialWifiBox);
        wifiIp.setPromptText("IP SERIAL");
        serialWifiBox.getChildren().addAll(serialWiFi, serialWifiText, wifiIp);
        // The label shows "On" only when the stored WiFi mode is "1".
        serialWifiText.setText((WiFiMode != null && WiFiMode.equals("1")) ? "On" : "Off");
        HBox.setMargin(serialWiFi, new Insets(0,0,0,10));
        HBox.setMargin(serialWifiText, new Insets(0,0,0,10));
        HBox.setMargin(wifiIp, new Insets(0,0,0,20));

        autorizaRapport.getItems().addAll("Tout les admins", "Uniquement les admins générals");
        HBox.setMargin(autorizaRapport, new Insets(0,0,0,10));
        HBox.setMargin(devise_input, new Insets(0,0,0,10));
        HBox.setMargin(serialPort, new Insets(0,0,0,10));

        devise_input.setMaxWidth(80);
        devise_input.setAlignment(Pos.CENTER);
        // A null preference becomes "", so the price label never shows "null".
        this.devise_app = (devise != null) ? devise : "";

        // This text is set before the listener below is added, so it neither writes the preference
        // back nor touches title_tarif_price, which is still null at this point.
        devise_input.setText(this.devise_app);

        // The initial state matches what the checkbox listener does: WiFi mode disables the serial
        // port field and enables the IP field with the stored address.
        if (WiFiMode != null && WiFiMode.equals("1")){

            serialPort.setText("");
            serialPort.setDisable(true);
            serialWiFi.setSelected(true);
            wifiIp.setText(WiFiIP);
            wifiIp.setDisable(false);
        }else {

            serialPort.setText((storedSerialPort != null) ? storedSerialPort : "");
            serialPort.setDisable(false);
            serialWiFi.setSelected(false);
            wifiIp.setText("");
            wifiIp.setDisable(true);
        }


        // Saves WiFiModeGC as "1" or "0". Switching mode clears the field that is switched off,
        // and that field's own listener saves the empty text, so its preference becomes "".
        // Switching back restores the value read when the window opened.
        serialWiFi.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                String wi = "0";
                serialWifiText.setText((newValue) ? "On" : "Off");
                if (newValue){
                    serialPort.setText("");
                    serialPort.setDisable(true);
                    serialWiFi.setSelected(true);
                    wi = "1";
                    wifiIp.setText(WiFiIP);
                    wifiIp.setDisable(false);

                }else {
                    serialPort.setText((storedSerialPort != null) ? storedSerialPort : "");
                    serialPort.setDisable(false);
                    serialWiFi.setSelected(false);
                    wifiIp.setText("");
                    wifiIp.setDisable(true);
                }

                preferences.update("WiFiModeGC", wi);
            }
        });
        // Any change to the IP, including the clearing done by the mode switch, counts as a port
        // edit.
        wifiIp.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String txt) {

                preferences.update("WiFiIPGC", txt);
                PORT_EDIT = true;
            }
        });

        // Only 0 and 1 match the two choices. Any other stored value leaves the box with nothing
        // selected.
        if (limiteR < 2 && limiteR >= 0){
            autorizaRapport.getSelectionModel().clearAndSelect(limiteR);
        }

        autorizaRapport.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {

                // The selected index is saved as text, so "0" means all admins and "1" means
                // general admins only.
                int s = autorizaRapport.getSelectionModel().getSelectedIndex();

                preferences.update("limiteRapportGC", s + "");
            }
        });

        serialPort.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String txt) {
                preferences.update("serialPortGC", txt);
                PORT_EDIT = true;
            }
        });

        // Updates the price label of the Tarifs tab live, as well as the stored currency.
        devise_input.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String txt) {

                devise_app = txt;

                title_tarif_price.setText("Tarif ("+ devise_app +")");

                preferences.update("deviseGC", txt);

            }
        });



        // title_tarif_price is created here, after the currency listener is registered but before
        // any user edit can fire it.
        GridPane tarifContent = this.getTarifContent();
        GridPane postesContent = this.getPostesContent();

        this.tabs = new Tab[titles.length];

        // Tabs cannot be closed, so the three content boxes stay reachable through
        // tabContentParent.
        for (int i = 0; i < titles.length; i++){

            tabContentParent[i] = new VBox();

            this.tabs[i] = new Tab(titles[i], tabContentParent[i]);
            this.tabs[i].setClosable(false);
            this.TabParent.getTabs().add(this.tabs[i]);
        }

        generalSettings.getChildren().addAll(autoriz_rapport, devise_bloc, serial_port, serial_wifi);
        tabContentParent[0].getChildren().addAll(generalSettings, pane_groupes);
        VBox.setMargin(generalSettings, new Insets(10));

        generalSettings.getStyleClass().add("param_line_check");
        VBox.setMargin(autoriz_rapport, new Insets(10, this.margin_left_right, 5, this.margin_left_right));
        VBox.setMargin(devise_bloc, new Insets(5, this.margin_left_right, 5, this.margin_left_right));
        VBox.setMargin(serial_port, new Insets(5, this.margin_left_right, 5, this.margin_left_right));
        VBox.setMargin(serial_wifi, new Insets(5, this.margin_left_right, 10, this.margin_left_right));

        VBox.setMargin(pane_groupes, new Insets(10));

        tabContentParent[1].getChildren().add(tarifContent);
        tabContentParent[2].getChildren().add(postesContent);

        title_page.getStyleClass().add("title_principale");
        title_page.setPadding(new Insets(5, 10, 5, 10));
        // With Width 768, the title spans the whole 768-pixel window.
        title_page.setMinWidth(this.Width);


        parent.getChildren().addAll(title_page, this.TabParent);

        try {
            // When the stylesheet is missing, getResource returns null and the exception is
            // swallowed, so the window opens without styling.
            parent.getStylesheets().add(getClass().getResource("/resources/css/config.css").toExternalForm());
        }catch (Exception e){}

        // The style classes used in this class are defined by that stylesheet.
        parent.getStyleClass().add("parent");

        // A stage passed to the constructor is reused and not shown here. Otherwise a new stage
        // owned by the main window is shown, and showAndWait blocks until it closes; the handler
        // below is set first, so closing it enables the main window again.
        boolean is_old = (this.frame != null);

        this.frame = (is_old) ? this.frame : new Stage();
        this.frame.setTitle(title);
        this.frame.setWidth(this.Width);
        this.frame.setHeight(this.Height);
        this.frame.centerOnScreen();

        this.frame.setScene(new Scene(parent, this.Width, this.Height));


        // Disables this window's root first so nothing can be edited during the refresh.
        // updateListConsole then notifies gestion and initialises the port again if PORT_EDIT is
        // set, and the main window is re-enabled and told whether groups changed.
        this.frame.setOnHidden(new EventHandler() {
            @Override
            public void handle(Event event) {
                frame.getScene().getRoot().setDisable(true);
                updateListConsole(EDIT_GROUP_POST);
                frame_parent.getScene().getRoot().setDisable(false);
                gestion.updateConfiguration(EDIT_GROUP_POST);
            }
        });

        if (!is_old){

            // The owner must be set before the stage is shown. The owner's root is disabled until
            // the hidden handler enables it again.
            this.frame.initOwner(this.frame_parent);
            this.frame_parent.getScene().getRoot().setDisable(true);
            this.frame.setResizable(false);
            this.frame.showAndWait();
        }


    }




    /**
     * Builds the group panel: a name field, an icon combo, an add button and the group table. The
     * add button checks that no posts are on, checks that the name is free, inserts a row with no
     * posts, no tariffs and punition 0, and then appends it to the table.
     */
    public TitledPane formAddGroup(){

        VBox GroupePanel = new VBox();
        HBox form_add_group = new HBox();
        TitledPane pane_gropes = new TitledPane("Gestions des groupes", GroupePanel);
        TextField name_new_group = new TextField();
        Button addNewGroup = new Button("Ajouter");
        group_list = new TableView();

        // Each option is {display name, icon path}. The first option, "Icone", has an empty path
        // and stands for no icon.
        ObservableList<String[]> options = FXCollections.observableArrayList();

        // 90% of Width, for example 691.2 when Width is 768.
        double tableWidth = (this.Width * 90) / 100;

        TableColumn<ImageView, ConsoleTableLine> col = new TableColumn<>("Icon");
        TableColumn<String, ConsoleTableLine> col2 = new TableColumn<>("Nom");
        TableColumn<Pane, ConsoleTableLine> col3 = new TableColumn<>("Punitions");
        TableColumn<Pane, ConsoleTableLine> col4 = new TableColumn<>("Actions");


        // PropertyValueFactory reads each cell through the matching property or getter of
        // ConsoleTableLine, such as getIcon or getTitle.
        col.setCellValueFactory(new PropertyValueFactory<>("icon"));
        col2.setCellValueFactory(new PropertyValueFactory<>("title"));
        col3.setCellValueFactory(new PropertyValueFactory<>("punition"));
        col4.setCellValueFactory(new PropertyValueFactory<>("btns"));

        group_list.getColumns().addAll(col, col2, col3, col4);

        pane_gropes.setMinWidth(tableWidth);

        col.getStyleClass().add("col-console-icon");

        col.setMinWidth(20);
        // The name column takes what the other columns leave: with a table width of 691.2 it gets
        // 691.2 - 215 = 476.2.
        col2.setMinWidth(tableWidth - 35 - 120 - 60);
        col3.setMinWidth(80);
        col4.setMinWidth(60);

        name_new_group.setMinHeight(20);

        group_list.setId("list_config_console");
        // group_list must be assigned above, because updateListConsoles clears it before any null
        // check.
        this.updateListConsoles();



        name_new_group.setPromptText("Nouveau groupe");
        // The form line splits the usable width into 50% for the name, 30% for the icon and 20%
        // for the button.
        name_new_group.setMinWidth((this.width_line_check * 50) / 100 - 10);
        addNewGroup.setMinWidth((this.width_line_check * 20) / 100);

        options.add(new String[]{"Icone", ""});

        // Each icon option points to "/resources/media/icon-<suffix>.png", which OptionIcon
        // renders in both the list and the button cell.
        this.icons_list.keySet().forEach((key)->{
            String v = (String) this.icons_list.get(key);
            options.add(new String[]{(String) key, "/resources/media/icon-" + v + ".png"});
        });

        ComboBox<String[]> NewGroupIcon = new ComboBox<>(options);
        // Defaults to the "Icone" entry, which means no icon.
        NewGroupIcon.getSelectionModel().clearAndSelect(0);
        NewGroupIcon.setMinWidth((this.width_line_check * 30) / 100 - 10);

        NewGroupIcon.setCellFactory(c -> {
            return new OptionIcon();
        });
        NewGroupIcon.setButtonCell(new OptionIcon());


        GroupePanel.getChildren().addAll(form_add_group, group_list);
        VBox.setMargin(group_list, new Insets(10, 0, 0, 0));
        form_add_group.getChildren().addAll(name_new_group, NewGroupIcon, addNewGroup);
        HBox.setMargin(name_new_group, new Insets(0, 10, 0, 0));
        HBox.setMargin(NewGroupIcon, new Insets(0, 10, 0, 0));

        addNewGroup.addEventHandler(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {

                // Assumes the action can go on. Only the cancel callback of the confirmation sets
                // this back to false.
                CONTINUE_ACTION = true;

                if (gestion.getPostesOn() > 0){

                    Componant.confirm("Il reste encore des postes allumés. Vous devez les éteindre avant de continuer", "Éteindre tout", "Annuler", new Runnable() {
                        @Override
                        public void run() {
                            gestion.offAllPost();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {

                            CONTINUE_ACTION = false;
                        }
                    });


                }

                // Stops when the user cancelled the request to switch the posts off.
                if (!CONTINUE_ACTION) return;

                String[] selectedIcon = NewGroupIcon.getSelectionModel().getSelectedItem();

                // The name is upper-cased before use, so the label lookup below compares it with
                // the upper-case names stored before.
                String groupName = name_new_group.getText().toUpperCase();
                // "Icone" is not a key of icons_list, so choosing it stores an empty icon.
                String icon = (String) icons_list.getOrDefault(selectedIcon[0], "");
                String slug = Componant.toSlug(groupName);

                if (!groupName.isEmpty()){

                    if (dataBase != null){

                        // The label is checked first. The slug check below runs only when the
                        // label is free.
                        List<Map<String, String>> group_exist = dataBase.select("GROUPEPOSTES", new HashMap<String, String>(){{
                            put("labelGroupe", groupName);
                        }});
                        // Two names can give the same slug ("PS 5" and "PS-5"): the idGroupe must be free too.
                        if (group_exist.size() <= 0){
                            group_exist = dataBase.select("GROUPEPOSTES", new HashMap<String, String>(){{
                                put("idGroupe", slug);
                            }});
                        }

                        if (group_exist.size() <= 0){

                            // The form is reset only when the name is accepted, so a rejected name
                            // stays in place to be corrected.
                            NewGroupIcon.getSelectionModel().clearAndSelect(0);
                            name_new_group.setText("");

                            // New groups start with punition "0", an empty post array "[]" and an
                            // empty tariff object "{}".
                            Map<String, String> _params = ( new HashMap<String, String>(){{
                                put("labelGroupe", groupName);
                                put("idGroupe", slug);
                                put("punition", "0");
                                put("listPostesGroupe", new JSONArray().toJSONString());
                                put("listTimeGroupe", new JSONObject().toJSONString());
                                put("iconGroup", icon);
                            }});

                            if (dataBase.query("insert", "GROUPEPOSTES", _params)){

                                // The new id comes from the table's last id. A value of 0 or below
                                // leaves the table unchanged even though the insert succeeded.
                                int ID = dataBase.getLastId("GROUPEPOSTES");

                                if (ID > 0){
                                    EDIT_GROUP_POST = true;
                                    // Appends the row directly, with the same icon path format as
                                    // updateListConsoles, instead of rebuilding the whole table.
                                    group_list.getItems().add(new ConsoleTableLine(ID, ((!icon.isEmpty())) ? "/resources/media/icon-"+ icon +".png" : "", groupName, 0, context));
                                    // EDIT_GROUP_POST is now true, so this also makes gestion
                                    // redraw its groups and puts the new name into both choice
                                    // boxes.
                                    updateListConsole(EDIT_GROUP_POST);
                                }

                            }else {

                                Componant.alert("Nous avons rencontré un problème lors de l'ajout.", "Fermer");
                            }
                        }else {

                            Componant.alert("Le nom "+ groupName +" est déjà attribué à un autre groupe. Veuillez choisir un autre nom svp.", "J'ai compris");
                        }
                    }

                }else {
                    Componant.alert("Veuillez saisir au moins le nom du groupe.", "J'ai compris");
                }

            }
        });


        // With Height 810, the table can grow to 410 pixels.
        group_list.setMaxHeight(this.Height - 400);
    return pane_gropes;
    }

    /**
     * Reloads the rows and choice boxes, and notifies gestion if EDIT_GROUP_POST is set, then
     * rebuilds the group table. Rows without a label or with an id of 0 or below are skipped, and
     * a non-numeric id or punition throws NumberFormatException.
     */
    public void updateListConsoles(){

        this.updateListConsole(EDIT_GROUP_POST);
        // group_list must already exist: it is cleared before the null check below.
        this.group_list.getItems().clear();

        if (this.consoles_ != null && this.group_list != null){

            String ti, icc, idS;
            Map<String, String> current_;
            int id, P;

            for (int k = 0; k < this.consoles_.size(); k++) {

                current_ = this.consoles_.get(k);

                ti = current_.getOrDefault("labelGroupe", "");
                icc = current_.getOrDefault("iconGroup", "");
                idS = current_.getOrDefault("id", "0");
                String puni = current_.getOrDefault("punition", "0");

                id = Integer.parseInt(idS);
                P = Integer.parseInt(puni);

                if (!ti.isEmpty() && id > 0){

                    // An empty iconGroup gives an empty path, which stands for no icon.
                    this.group_list.getItems().add(new ConsoleTableLine(id, (!icc.isEmpty()) ? "/resources/media/icon-"+ icc +".png" : "", ti, P, this.context));
                }

            }
        }
    }


    /**
     * Runs the same "posts still on" check as the handlers in this class. It returns true when no
     * post is on, and otherwise whatever the confirmation callbacks left in CONTINUE_ACTION.
     */
    public boolean postIsOn(){

        CONTINUE_ACTION = true;

        if (gestion.getPostesOn() > 0){

            Componant.confirm("Il reste encore des postes allumés. Vous devez les éteindre avant de continuer", "Éteindre tout", "Annuler", new Runnable() {
                @Override
                public void run() {
                    gestion.offAllPost();
                }
            }, new Runnable() {
                @Override
                public void run() {

                    CONTINUE_ACTION = false;
                }
            });
        }

        return CONTINUE_ACTION;
    }

    /**
     * Rebuilds POSTES_USE from the cached rows. For example, rows with posts [1,2] and [5] give
     * [1,2,5]. Values of 0 or below are dropped.
     */
    public void updatePosteUse(){

        this.POSTES_USE.clear();

        if (consoles_ != null){

            Map<String, String> current_;
            JSONArray listPoste = null;

            for (int k = 0; k < consoles_.size(); k++) {
                current_ = consoles_.get(k);
                listPoste = null;
                JSONParser parset = new JSONParser();

                try {
                    // A missing column, invalid JSON or a value that is not an array ends up in
                    // the catch, and the row is skipped.
                    listPoste = (JSONArray) parset.parse(current_.get("listPostesGroupe"));
                }catch (Exception e){
                    listPoste = null;
                }

                if (listPoste != null && listPoste.size() > 0){
                    int u;
                    for (int w = 0; w < listPoste.size(); w++){
                        // Each element is parsed from its text form, so both 3 and "3" count as
                        // post 3. A non-numeric element throws, because this parse is outside the
                        // try.
                        u = Integer.parseInt(listPoste.get(w)+ "");
                        if (u > 0){this.POSTES_USE.add(u);}
                    }
                }

            }
        }

    }


    /**
     * Builds the Postes tab: the chosen group's posts on the left and the unassigned posts on the
     * right. The right column stays disabled until a group is matched, so posts can only be added
     * to a known group.
     */
    public GridPane getPostesContent(){

        GridPane p = new GridPane();
        ColumnConstraints col1 = new ColumnConstraints();
        ColumnConstraints col2 = new ColumnConstraints();
        Label title_left = new Label("Postes ");
        Label title_right = new Label("Postes disponible :");
        VBox col_left = new VBox();
        VBox col_right = new VBox();
        // With Width 768 and Height 810, the right column is 315.6 wide, the panels 680 high and
        // the scroll areas 640.
        double col_2_w = ((this.Width * 45) / 100) - 30;
        // This local H hides the field of the same name.
        double H = this.Height - 130;

        HBox top_left = new HBox();
        ScrollPane currentGPostes = new ScrollPane();
        ScrollPane dispoPostes = new ScrollPane();

        this.ListCurrentGroup.setPadding(new Insets(10));
        this.ListPostesDispo.setPadding(new Insets(10));

        currentGPostes.setContent(this.ListCurrentGroup);
        currentGPostes.setPannable(true);
        currentGPostes.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
        currentGPostes.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        currentGPostes.setMinHeight(H - 40);
        currentGPostes.setMaxHeight(H - 40);

        dispoPostes.setPannable(true);
        dispoPostes.setContent(this.ListPostesDispo);
        dispoPostes.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
        dispoPostes.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        dispoPostes.setMinHeight(H - 40);
        dispoPostes.setMaxHeight(H - 40);

        title_right.setAlignment(Pos.CENTER);
        title_right.setMinWidth(col_2_w);

        title_right.getStyleClass().add("h1");
        title_left.getStyleClass().add("h1");


        // The split is 55% for the group column and 45% for the available column, and panelPost
        // sizes its rows with the same percentages.
        col1.setPercentWidth(55);
        col2.setPercentWidth(45);

        this.SelectPostG.setMinWidth(180);
        this.SelectPostG.getSelectionModel().clearAndSelect(0);
        top_left.getChildren().addAll(title_left, this.SelectPostG);
        top_left.setPadding(new Insets(5));
        HBox.setMargin(this.SelectPostG, new Insets(5, 0, 0, 0));

        col_left.getChildren().addAll(top_left, currentGPostes);
        col_right.getChildren().addAll(title_right, dispoPostes);
        col_right.setDisable(true);

        VBox.setMargin(dispoPostes, new Insets(10, 0, 0, 0));

        col_left.getStyleClass().add("panel_post");
        col_right.getStyleClass().add("panel_post");

        col_left.setMinHeight(H);
        col_left.setMaxHeight(H);
        col_right.setMinHeight(H);
        col_right.setMaxHeight(H);

        p.getColumnConstraints().addAll(col1, col2);
        p.add(col_left, 0, 0);
        p.add(col_right, 1, 0);

        GridPane.setMargin(col_left, new Insets(5));
        GridPane.setMargin(col_right, new Insets(5));


        this.SelectPostG.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {

                // Cleared first so that post buttons do nothing while no group is matched.
                current_grp_id = null;
                ListCurrentGroup.getChildren().removeAll(ListCurrentGroup.getChildren());
                int IDX = (int) newValue;

                // The index is -1 while the box is being cleared and refilled by
                // updateListConsole.
                if (IDX < 0 ) return;

                String consol = SelectPostG.getItems().get(IDX).toString();

                col_right.setDisable(true);

                // Index 0 is the placeholder, so only a real group rebuilds the lists.
                if (IDX > 0){

                    // The available list is rebuilt from all groups before the chosen group's
                    // posts are loaded.
                    reloadListPostDispo(LIMIT_POST);

                    Map<String, String> current_;

                    for (int k = 0; k < consoles_.size(); k++) {
                        current_ = consoles_.get(k);

                        String ti = current_.getOrDefault("labelGroupe", "");

                        // Groups are matched by label, because the choice box holds labels and not
                        // ids.
                        if (!ti.isEmpty() && ti.equals(consol)){

                            current_grp_id = current_.getOrDefault("idGroupe", "");
                            col_right.setDisable(false);
                            loadGroupPostes(current_grp_id, ListCurrentGroup);
                        }
                    }
                }
            }
        });

    return p;
    }


    /**
     * Builds the Tarifs tab: a table of the chosen group's tariffs, a form to add or edit a
     * tariff, and edit and delete buttons. Tariffs are stored in listTimeGroupe as a JSON object
     * that maps each label to the text "[minutes,price]".
     */
    public GridPane getTarifContent(){

        GridPane p = new GridPane();
        ColumnConstraints col1 = new ColumnConstraints();
        ColumnConstraints col2 = new ColumnConstraints();
        Label col1_title = new Label("Les tarifs ");
        Label col2_title = new Label("Nouveau tarif :");
        VBox col1_root = new VBox();
        VBox col2_root = new VBox();

        VBox group_label_tarif = Componant.getLabelInput("Label");
        VBox group_minute_tarif = Componant.getLabelInput("Minutes", "number");
        VBox group_price_tarif = Componant.getLabelInput("Tarif ("+ this.devise_app +")", "number");

        // getLabelInput returns a VBox with its Label at index 0 and its TextField at index 1, and
        // these casts rely on that order.
        TextField labl = (TextField) group_label_tarif.getChildren().get(1);
        TextField Tim = (TextField) group_minute_tarif.getChildren().get(1);
        TextField Prc = (TextField) group_price_tarif.getChildren().get(1);

        // Kept so that the currency listener can update the price label.
        this.title_tarif_price = (Label) group_price_tarif.getChildren().get(0);

        String[] btns_t_title = new String[]{"Modifier", "Supprimer"};
        Button save = new Button("◂ Ajouter");
        Button[] tarif_btns = new Button[btns_t_title.length];
        HBox top_left = new HBox();
        HBox Line_tarif_minutes = new HBox();
        HBox bottom_tarif_list = new HBox();

        TableView tarifs = new TableView();
        TableColumn<String, TarifLine> column_t_label = new TableColumn<>("Label");
        TableColumn<String, TarifLine> column_t_min = new TableColumn<>("Minutes");
        TableColumn<String, TarifLine> column_t_price = new TableColumn<>("Tarifs");

        // With Width 768, the table gets 455.8, so each column is about 151.9 wide, and the form
        // column gets 277.2.
        double table_tarifs_width = ((this.Width * 60) / 100) - 5;
        double col_2_w = ((this.Width * 40) / 100) - 30;

        column_t_label.setCellValueFactory(new PropertyValueFactory<>("label"));
        column_t_min.setCellValueFactory(new PropertyValueFactory<>("minute"));
        column_t_price.setCellValueFactory(new PropertyValueFactory<>("price"));

        tarifs.getColumns().addAll(column_t_label, column_t_min, column_t_price);

        col1_title.getStyleClass().add("h1");
        col2_title.getStyleClass().add("h1");

        this.selectBox.getSelectionModel().clearAndSelect(0);
        top_left.getChildren().addAll(col1_title, this.selectBox);
        HBox.setMargin(this.selectBox, new Insets(5, 0, 0, 0));

        col1_root.getChildren().addAll(top_left, tarifs, bottom_tarif_list);

        VBox.setMargin(tarifs, new Insets(5, 0, 0, 0));

        tarifs.setId("tarifs");
        tarifs.setMaxHeight(this.Height - 200);

        Line_tarif_minutes.getChildren().addAll(group_price_tarif, group_minute_tarif);

        col2_root.getChildren().addAll(col2_title, group_label_tarif, Line_tarif_minutes, save);
        // The form stays disabled until a real group is chosen in selectBox.
        col2_root.setDisable(true);

        VBox.setMargin(col2_title, new Insets(80, 15, 5, 15));
        VBox.setMargin(group_label_tarif, new Insets(5, 15, 5, 15));
        VBox.setMargin(Line_tarif_minutes, new Insets(5, 15, 5, 15));
        VBox.setMargin(save, new Insets(10, 15, 0, 15));

        save.getStyleClass().add("btn_save");

        save.setMinWidth(col_2_w - 5);
        save.setMinHeight(40);

        col2_title.setAlignment(Pos.CENTER);
        col2_title.setMinWidth(col_2_w);

        col1.setPercentWidth(60);
        col2.setPercentWidth(40);

        column_t_label.setMinWidth((table_tarifs_width/3));
        column_t_min.setMinWidth((table_tarifs_width/3));
        column_t_price.setMinWidth((table_tarifs_width/3));

        p.getColumnConstraints().addAll(col1, col2);

        p.setPadding(new Insets(5));

        p.add(col1_root, 0, 0);
        p.add(col2_root, 1, 0);

        bottom_tarif_list.setPadding(new Insets(10, 0, 0, 0));


        for (int i = 0; i < btns_t_title.length; i++){

            tarif_btns[i] = new Button(btns_t_title[i]);
            bottom_tarif_list.getChildren().add(tarif_btns[i]);
            HBox.setMargin(tarif_btns[i], new Insets(0, 5, 0, 0));
            tarif_btns[i].setMinWidth(100);
            tarif_btns[i].setMaxWidth(30);
            // The buttons are enabled only by the table's selection listener.
            tarif_btns[i].setDisable(true);
            tarif_btns[i].getStyleClass().add("btn_tarif_list_"+ i);

            // 1 = edit, 2 = delete
            tarif_btns[i].setUserData(i + 1);

            tarif_btns[i].setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {

                    // The user data set above tells the shared handler which button fired.
                    Button current = (Button) event.getSource();

                    int ty = (int) current.getUserData();

                    // Both buttons are disabled again, so the next action needs a new selection.
                    for (int y = 0; y < tarif_btns.length; y++){

                        tarif_btns[y].setDisable(true);
                    }


                    // A value of 0 means no row is selected. Otherwise the row index is taken back
                    // to 0-based before reading the row.
                    if (indexTarif > 0){

                       indexTarif -= 1;

                       TarifLine row = (TarifLine) tarifs.getItems().get(indexTarif);

                       String L = row.getLabel();
                           JSONParser parset = new JSONParser();

                           // Reads the tariffs again from the database so that the edit applies to
                           // the stored data and not to the table content.
                           current_tarifs = getThisGroupTarifs(current_tarif_id);
                           if (current_tarifs == null){current_tarifs = new JSONObject();}

                           // The value is the text "[minutes,price]", which is parsed into a
                           // two-element array.
                           String D = (String) current_tarifs.getOrDefault(L, "");


                           if (!D.isEmpty()){

                               JSONArray detail = null;

                               try {
                                   detail = (JSONArray) parset.parse(D);
                               }catch (ParseException e){}

                               if (detail != null){

                                   // Only a stored value with exactly two elements can be edited
                                   // or deleted.
                                   if (detail.size() == 2){

                                       switch (ty) {
                                           case 1:
                                               // Loads the row into the form and records its label
                                               // in prc_edit, so the next save replaces this entry.
                                               labl.setText(L);
                                               Tim.setText(detail.get(0) + "");
                                               Prc.setText(detail.get(1) + "");
                                               save.setText("◂ Enregistrer");
                                               prc_edit = L;
                                               break;
                                           case 2:

                                               try {
                                                   // Deletes the entry by label. The table is reloaded
                                                   // only when the database update succeeds.
                                                   current_tarifs.remove(L);

                                               } catch (Exception e) {
                                               }

                                               String tafs = current_tarifs.toJSONString();

                                               Map<String, String> _params = (new HashMap<String, String>() {{
                                                   put("listTimeGroupe", tafs);
                                               }});

                                               Map<String, String> _where = (new HashMap<String, String>() {{
                                                   put("idGroupe", current_tarif_id);
                                               }});

                                               if (dataBase.query("UPDATE", "GROUPEPOSTES", _params, _where)) {
                                                   updateListTarif(current_tarif_id, tarifs);
                                               }
                                               break;
                                           default:
                                               break;

                                       }
                                   }
                               }
                           }

                    }

                    // Cleared after every click, so a button does nothing until the selection
                    // changes again.
                    indexTarif = 0;
                }
            });
        }

        // When the selection becomes empty, get(0) throws, the catch keeps the previous
        // indexTarif, and both buttons are still enabled.
        tarifs.getSelectionModel().getSelectedCells().addListener(new ListChangeListener() {
            @Override
            public void onChanged(Change change) {

                // Runs here, on the JavaFX thread, so the buttons and indexTarif follow the selection.
                new Runnable() {
                    TablePosition<?,?> current = null;
                    @Override
                    public void run() {

                        try {
                            current = (TablePosition<?, ?>) change.getList().get(0);
                            // For example, selecting the first row gives 1, and the button handler
                            // turns it back into 0.
                            indexTarif = (current.getRow() + 1);
                        }catch (Exception e){}

                        for (int y = 0; y < tarif_btns.length; y++){

                            tarif_btns[y].setDisable(false);
                        }

                    }
                }.run();


            }
        });

        // Switching group reloads the table and empties the form.
        this.selectBox.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {

                // Reset first, so that save does nothing if no row has the chosen label.
                current_tarif_id = null;
                int IDX = (int) newValue;

                if (IDX < 0 ) return;

                String consol = selectBox.getItems().get(IDX).toString();

                col2_root.setDisable(true);

                // Index 0 is the placeholder, so the form stays disabled.
                if (IDX > 0){

                    Map<String, String> current_;

                    for (int k = 0; k < consoles_.size(); k++) {
                        current_ = consoles_.get(k);

                        String ti = current_.getOrDefault("labelGroupe", "");

                        if (!ti.isEmpty() && ti.equals(consol)){

                            current_tarif_id = current_.getOrDefault("idGroupe", "");
                            col2_root.setDisable(false);
                            updateListTarif(current_tarif_id, tarifs);
                            labl.setText("");
                            Tim.setText("");
                            Prc.setText("");
                            save.setText("◂ Ajouter");
                            col2_title.setText("Nouveau tarif :");
                            // Forgets a tariff picked for editing in the previous group: saving here adds one.
                            prc_edit = null;
                        }
                    }

                }
            }
        });

        // Registered as a filter on MOUSE_CLICKED, so only a mouse click saves. Activating the
        // button from the keyboard fires an ActionEvent, which this filter does not receive.
        save.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler() {
            @Override
            public void handle(Event event) {


                // A group must be chosen. Otherwise the form is disabled again.
                if (current_tarif_id != null && !current_tarif_id.isEmpty() && dataBase != null){

                    String L = labl.getText();
                    String T = Tim.getText();
                    String P = Prc.getText();
                    int error = 0;

                    // Errors from an earlier attempt are cleared before the fields are checked
                    // again.
                    labl.getStyleClass().remove("error_input");
                    Tim.getStyleClass().remove("error_input");
                    Prc.getStyleClass().remove("error_input");

                    // Each empty field is marked and counted, and nothing is saved unless all
                    // three are filled.
                    if (L.isEmpty()){
                        labl.getStyleClass().add("error_input");
                        error ++;
                    }

                    if (T.isEmpty()){
                        Tim.getStyleClass().add("error_input");
                        error ++;
                    }

                    if (P.isEmpty()){
                        Prc.getStyleClass().add("error_input");
                        error ++;
                    }

                    if (error == 0){

                        current_tarifs = getThisGroupTarifs(current_tarif_id);
                        if (current_tarifs == null){current_tarifs = new JSONObject();}


                        // When editing, the old label is removed first, so renaming "1h" to "60
                        // min" leaves only "60 min".
                        if (prc_edit != null){

                            try {
                                current_tarifs.remove(prc_edit);
                            }catch (Exception e){}
                        }

                        // The pair is stored as text. For example, minutes "30" and price "500"
                        // give "[30,500]", which is later parsed back into a two-element array.
                        current_tarifs.put(L, "["+ T +","+ P +"]");

                        String tafs = current_tarifs.toJSONString();

                        Map<String, String> _params = (new HashMap<String, String>() {{
                            put("listTimeGroupe", tafs);
                        }});

                        Map<String, String> _where = (new HashMap<String, String>() {{
                            put("idGroupe", current_tarif_id);
                        }});

                        // The form is cleared and leaves edit mode only when the database update
                        // succeeds. On failure the typed values stay.
                        if (dataBase.query("UPDATE", "GROUPEPOSTES", _params, _where)) {

                            updateListTarif(current_tarif_id, tarifs);

                            labl.setText("");
                            Tim.setText("");
                            Prc.setText("");
                            save.setText("◂ Ajouter");
                            col2_title.setText("Nouveau tarif :");

                            prc_edit = null;
                        }
                    }

                }else {
                    col2_root.setDisable(true);
                }

            }
        });

    return p;
    }



    /**
     * Builds a two-column settings row with a title and a text on the left and the given node on
     * the right. The split is 90/10 for the default checkbox and 85/15 for a given node. The
     * default checkbox can only be reached through the children of the returned grid.
     */
    public GridPane getLineCheckboxSetting(String T, String P, Node input){

        GridPane p = new GridPane();
        ColumnConstraints colleft = new ColumnConstraints();
        ColumnConstraints colright = new ColumnConstraints();
        VBox left_content = new VBox();
        VBox right_content = new VBox();
        Label title = new Label(T);
        Label text = new Label(P);

        title.setWrapText(true);
        text.setWrapText(true);
        text.setPrefWidth(100);

        int cl = 90;
        int cr = 10;

        left_content.getChildren().addAll(title, text);
        if (input == null) {

            CheckBox check = new CheckBox("");
            right_content.getChildren().add(check);
            VBox.setMargin(check, new Insets(10, 0, 0, 12));
            check.setStyle("-fx-cursor : HAND");

        }else {
            right_content.getChildren().add(input);
            cl = 85;
            cr = 15;
        }

        colleft.setPercentWidth(cl);
        colright.setPercentWidth(cr);

        // The text is capped at 80% of the line width, for example 552.96 when the line width is
        // 691.2.
        title.setMaxWidth((this.width_line_check * 80) / 100);
        text.setMaxWidth((this.width_line_check * 80) / 100);

        p.getColumnConstraints().addAll(colleft, colright);

        p.getStyleClass().add("param_line_check");
        title.getStyleClass().add("title_param_line_check");
        text.getStyleClass().add("text_param_line_check");

        p.setMaxWidth(this.width_line_check);
        p.setPadding(new Insets(10));

        p.setAlignment(Pos.CENTER);

        p.add(left_content, 0, 0);
        p.add(right_content, 1, 0);


    return p;
    }

    /**
     * Gives every label the same 200-pixel minimum width, so the inputs of consecutive lines line
     * up.
     */
    public HBox lineSetting(String ti, Node input){

        HBox line = new HBox();
        Label title = new Label(ti);
        title.setMinWidth(200);

        line.getChildren().addAll(title, input);
        HBox.setMargin(title, new Insets(5, 0, 5, 0));

    return line;
    }

    /**
     * Clears the table and adds one TarifLine per tariff key of group G, in hash order. A value
     * that does not parse gives TarifLine a null detail. When the group has no parsable tariffs,
     * the table is left empty.
     */
    public void updateListTarif(String G, TableView table){

        JSONObject list = this.getThisGroupTarifs(G);
        table.getItems().clear();

        if (list != null){

            JSONParser parset = new JSONParser();

            list.keySet().forEach((e)->{


                String key = (String) e;
                String de = (String) list.getOrDefault(key, "[]");
                JSONArray detail = null;

                try {
                    detail = (JSONArray) parset.parse(de);
                }catch (ParseException e1){}

                table.getItems().add(new TarifLine(key, detail));

            });
        }
    }

    /**
     * Looks up the rows whose idGroupe equals group and returns the tariff object of the last row
     * that parses. It returns null when dataBase is null, when no row matches, or when
     * listTimeGroupe is missing or invalid.
     */
    public JSONObject getThisGroupTarifs(String group){


        JSONObject list = null;

        if (dataBase != null){

            List<Map<String, String>> list_consoles = dataBase.select("GROUPEPOSTES", new HashMap<String, String>() {{
                put("idGroupe", group);
            }});

            Map<String, String> current_;

            for (int k = 0; k < list_consoles.size(); k++) {

                current_ = list_consoles.get(k);
                JSONParser parset = new JSONParser();

                try {
                   // A parse failure or a value that is not an object is ignored, so an earlier
                   // row's result survives.
                   list = (JSONObject) parset.parse(current_.get("listTimeGroupe"));

                }catch (Exception e1){}


            }

        return list;
        }

    return list;
    }


    /**
     * Lists the posts 1 to p that no group uses, each as a style 2 panel. For example, with p 676
     * and POSTES_USE [1,2,5], it shows posts 3, 4 and 6 to 676, which is 673 panels.
     */
    public void reloadListPostDispo(int p) {


        // Refreshed first, so posts just added to or removed from a group are counted.
        this.updatePosteUse();

        this.ListPostesDispo.getChildren().removeAll(this.ListPostesDispo.getChildren());

        for (int i = 0; i < p; i++){

            // POSTES_USE holds boxed Integers, so indexOf finds an equal post number.
            if (this.POSTES_USE.indexOf(i + 1) < 0){
                HBox current = this.panelPost((i + 1),2);
                this.ListPostesDispo.getChildren().add(current);
                VBox.setMargin(current, new Insets(0, 0, 10, 0));
            }
        }

    }

    /**
     * Replaces the content of list with a style 1 panel for each positive post of the row whose
     * idGroupe equals group, in stored order. Every cached row must carry idGroupe, because equals
     * is called on the value read from it. A null or empty group leaves the list empty.
     */
    public void loadGroupPostes(String group, VBox list){

        list.getChildren().removeAll(list.getChildren());

        if (dataBase != null) {

            // Only the first call reads the database. Later calls use consoles_ as panelPost left
            // it.
            if (FIRST_LOAD){
                FIRST_LOAD = false;
                this.consoles_ = dataBase.select("GROUPEPOSTES");
            }

            Map<String, String> current_;
            JSONArray listPoste = null;

            for (int k = 0; k < this.consoles_.size(); k++) {
                current_ = this.consoles_.get(k);

                if (group != null && !group.isEmpty()) {

                    if (current_.getOrDefault("idGroupe", null).equals(group)) {

                        JSONParser parset = new JSONParser();

                        try {
                            listPoste = (JSONArray) parset.parse(current_.get("listPostesGroupe"));
                        } catch (Exception e) {
                            listPoste = null;
                        }

                        if (listPoste != null && listPoste.size() > 0) {

                            int u;
                            for (int w = 0; w < listPoste.size(); w++) {
                                u = Integer.parseInt(listPoste.get(w) + "");
                                if (u > 0) {

                                    HBox current = this.panelPost(u,1);
                                    list.getChildren().add(current);
                                    VBox.setMargin(current, new Insets(0, 0, 10, 0));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds one post row. Style 1 is a member of the group, with "Supp." at the right. Style 2 is
     * an available post, with "+" at the left. A click checks that no posts are on, rewrites the
     * group's post list in the database and in the cache, then rebuilds both lists and tells
     * gestion to reset its post list.
     */
    public HBox panelPost(int p, int style){

        HBox pan = new HBox();
        Label title = new Label("Poste "+ p);
        ImageView icon = new ImageView();
        Button btn = new Button((style == 1) ? "Supp." : "+");

        // With Width 768, style 1 gives 417.4 and a title of 267.4. Style 2 gives 315.6 and a
        // title of 205.6.
        double col_1_w = (style == 1) ? ((this.Width * 55) / 100) - 5 : ((this.Width * 45) / 100) - 30;
        btn.getStyleClass().add((style == 1) ? "btn_delete" : "btn_addto");


        if (post_image != null){
            icon.setImage(post_image);
        }

        icon.setFitWidth(28);
        icon.setFitHeight(25);

        title.setMinWidth(col_1_w - ((style == 1) ? 150 : 110));

        // "<style>-<post number>": style 2 adds the post to the group, style 1 removes it
        btn.setUserData(style + "-" + p);

        btn.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler() {
            @Override
            public void handle(Event event) {

                Button cBtn = (Button) event.getSource();
                // For example, "2-17" splits into kind 2, which adds, and post 17.
                String[] data = ((String) cBtn.getUserData()).split("-");

                CONTINUE_ACTION = true;

                if (gestion.getPostesOn() > 0){

                    Componant.confirm("Il reste encore des postes allumés. Vous devez les éteindre avant de continuer", "Éteindre tout", "Annuler", new Runnable() {
                        @Override
                        public void run() {
                            gestion.offAllPost();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {

                            CONTINUE_ACTION = false;
                        }
                    });
                }

                if (data.length == 2 && CONTINUE_ACTION){

                    int p = Integer.parseInt(data[1]);
                    int kind = Integer.parseInt(data[0]);
                    int K = 0;

                    Map<String, String> current_ = null;

                    // Needs a positive post, a matched group and a database. Otherwise the click
                    // does nothing.
                    if (p > 0 && current_grp_id != null && !current_grp_id.isEmpty() && dataBase != null){

                        EDIT_GROUP_POST = true;

                        JSONArray listPoste = null;

                        for (int k = 0; k < consoles_.size(); k++) {
                            current_ = consoles_.get(k);

                            if (current_.getOrDefault("idGroupe", null).equals(current_grp_id)) {

                                // Stored as 1-based, so that 0 still means no row was matched.
                                K = (k + 1);

                                JSONParser parset = new JSONParser();

                                try {
                                    listPoste = (JSONArray) parset.parse(current_.get("listPostesGroupe"));
                                }catch (Exception e){
                                    listPoste = null;
                                }

                                // A list that does not parse is treated as empty, so adding a post
                                // still works.
                                listPoste = updatePosteList((kind == 2) ? "add" : "rm", p, (listPoste != null) ? listPoste : new JSONArray());
                                String newList = listPoste.toJSONString();

                                Map<String, String> _params = (new HashMap<String, String>() {{
                                    put("listPostesGroupe", newList);
                                }});

                                Map<String, String> _where = (new HashMap<String, String>() {{
                                    put("idGroupe", current_grp_id);
                                }});

                                if (dataBase.query("UPDATE", "GROUPEPOSTES", _params, _where)){
                                    // The cache is updated only after the database has accepted
                                    // the new list.
                                    current_.put("listPostesGroupe", newList);

                                    // Removes the clicked panel from the available list straight
                                    // away. For a style 1 panel this removal has no effect, and
                                    // the lists are rebuilt below in any case.
                                    ListPostesDispo.getChildren().remove(cBtn.getParent());
                                    break;
                                }
                            }
                        }

                        // K is non-zero only when a row matching current_grp_id was found.
                        if (K > 0 && current_ != null){

                            consoles_.set((K - 1), current_);

                            loadGroupPostes(current_grp_id, ListCurrentGroup);
                            gestion.after_reset_list_poste();
                            // Rebuilt last, after the cache holds the new list, so the available
                            // posts reflect the change.
                            reloadListPostDispo(LIMIT_POST);
                        }

                    }
                }

            }
        });

        if (style == 1){
            pan.getChildren().addAll(icon, title, btn);
        }else {
            pan.getChildren().addAll(btn, icon, title);
            HBox.setMargin(icon, new Insets(0,0,0,10));
        }

        HBox.setMargin(title, new Insets(5, 0, 0, 0));
        pan.setSpacing(5);
        pan.setPadding(new Insets(5));
        pan.getStyleClass().add("post_config_panel");

    return pan;
    }


    /**
     * Returns a new sorted array that holds every entry of list except p, plus p once when the
     * action is "add". For example, [4,9,2] with add 9 gives [2,4,9], and with rm 4 it gives
     * [2,9]. The input array is not changed, and a non-numeric entry throws NumberFormatException.
     */
    public JSONArray updatePosteList(String action, int p, JSONArray list){

        JSONArray R = new JSONArray();
        ArrayList<Integer> pre = new ArrayList<>();
        int cc;

        for (int k = 0; k < list.size(); k++){

            cc = Integer.parseInt(list.get(k) + "");

            if (cc != p){
                pre.add(cc);
            }
        }

        if (action == "add"){
            pre.add(p);
        }

        Collections.sort(pre);


        for(int l =0; l < pre.size(); l ++){
            R.add(pre.get(l));
        }

    return R;
    }

    /**
     * Same row as the three-argument version, with its default checkbox on the right.
     */
    public GridPane getLineCheckboxSetting(String T, String P){

        return this.getLineCheckboxSetting(T, P, null);
    }

    /**
     * Reloads the cached rows and refills both choice boxes with the placeholder followed by every
     * non-empty label. Selecting the placeholder again sends both tabs back to their no-group
     * state through their listeners. With all set to true, it also asks gestion to redraw the
     * groups and, if PORT_EDIT is set, to initialise the serial port again.
     */
    public void updateListConsole(boolean all){

        if (this.dataBase != null) {
            this.consoles_ = dataBase.select("GROUPEPOSTES");

            if (this.selectBox != null && this.SelectPostG != null) {

                selectBox.getItems().clear();
                SelectPostG.getItems().clear();

                // The placeholder keeps index 0, so the listeners treat only indexes from 1 upward
                // as groups.
                selectBox.getItems().add("Sélectionner un groupe");
                SelectPostG.getItems().add("Sélectionner un groupe");

                for (int k = 0; k < this.consoles_.size(); k++) {
                    Map<String, String> current_ = this.consoles_.get(k);

                    String nm = current_.getOrDefault("labelGroupe", "");

                    if (!nm.isEmpty()) {
                        selectBox.getItems().add(nm);
                        SelectPostG.getItems().add(nm);
                    }
                }

                selectBox.getSelectionModel().clearAndSelect(0);
                SelectPostG.getSelectionModel().clearAndSelect(0);
            }

            if (all){
                // The current EDIT_GROUP_POST value is passed on, not the all argument.
                this.gestion.updateDisplayGroup(EDIT_GROUP_POST);
                if (this.PORT_EDIT) {
                    this.gestion.initPortSerial();
                }
            }

        }

    }



}
