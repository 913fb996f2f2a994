/*
 * Drives the main JavaFX screen of a post-rental counter. The operator picks a client, a console
 * group and a time package, credits the client's balance for that group in seconds, then clicks a
 * post to start it, and the post is switched on or off through a serial link or a socket. Balances
 * live in Clients (client pseudo to a JSON object of group id to seconds), loaded from the
 * ClientTempo tables, while running posts are tracked in clientsOnPostes and allPostes. A
 * one-second timer started by the constructor calls updatePost, which counts running posts down,
 * mirrors the seconds into Clients, switches expired posts off and periodically persists balances
 * through saveEtat. Credits, penalties and post starts and stops are also written to HISTORYS
 * through addToHistory, which needs setAdmin to have run first.
 */
package app.belneria.graphics;

import app.belneria.Strings.Strings;
import app.belneria.componant.AutoCompleteComboBoxListener;
import app.belneria.componant.ClientSocket;
import app.belneria.componant.ClientTempo;
import app.belneria.componant.Componant;
import app.belneria.componant.CustomRunnable;
import app.belneria.componant.Log;
import app.belneria.componant.Marquee;
import app.belneria.componant.Post;
import app.belneria.componant.PreferencesApp;
import app.belneria.componant.Serial;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Keeps the whole screen's state in fields so the many anonymous handlers built below can read and
 * change it; nothing here is synchronized, so changes are expected on the JavaFX thread, which is
 * why the timer task goes through Platform.runLater.
 */
public class Gestion{
    public Scene racine;
    /**
     * Scene size passed in by the caller; createInterface and the section builders derive every
     * column width and height from these two values, so they must be set before createInterface
     * runs.
     */
    private double Width;
    private double Height;
    /**
     * One third of the window width, computed in createInterface and used as the minimum width of
     * the header clock label.
     */
    private double width_col_top;
    /**
     * Filled by createInterface with the header, left column and centre panes at indices 0 to 2;
     * index 3 is not assigned there.
     */
    private Pane[] panel;
    private Interface application;
    /**
     * Reference to this instance for the anonymous handlers; it is assigned at the end of the
     * constructor, and the handlers only read it when they fire, after construction.
     */
    private Gestion context;
    /**
     * Scrollable holder of the post grid; created in createInterface and given new content each
     * time reset_list_poste rebuilds the posts.
     */
    private ScrollPane parent_postes;
    /**
     * Group id to the post positions in that group, rebuilt from the GROUPEPOSTES table by
     * setPostesGroupe.
     */
    public Map<String, Integer[]> groupe;
    /**
     * Logged-in admin row, set by setAdmin; addToHistory reads its "id" and getAdmin hands it to
     * the password prompts, so both need a login first.
     */
    private Map<String, String> adminAccount = null;
    public String current_groupe = "allconsole";
    public String DEVISE = "";
    public String WiFiIP = "";
    public Pane poste[];
    public ChoiceBox<String> selectGroup;
    public ChoiceBox<String> selectTimes;
    public ComboBox<String> selectClient;
    /**
     * Client pseudo to a JSON object mapping each group id to the seconds left on that group,
     * rebuilt from the CLIENTS table by updateList and changed in place by the timer and by the
     * credit and penalty actions.
     */
    public TreeMap<String, JSONObject> Clients;
    /**
     * Special entry in the client list; crediting it creates a fresh temporary account through
     * createTempoUser instead of using an existing one.
     */
    public String CLIENT_TEMPORAIRE = "Client temporaire";
    /**
     * current_console_select holds the group label shown in selectGroup, not the id; code that
     * needs the id converts it with getKey on items_console.
     */
    public String current_client = null, current_console_select = null;
    /**
     * Label and price text of the chosen time package, cleared whenever the package or group
     * selection changes.
     */
    public String current_time_select_label = "", price_time_select = "";
    /**
     * Group id to display label, plus the synthetic "allconsole" entry labelled "TOUT"; being a
     * TreeMap, it is iterated in key order.
     */
    public Map<String, String> items_console;
    /**
     * Group id to the icon name used to build "icon-<name>.png" for the group tabs.
     */
    public Map<String, String> icons_items_console;
    /**
     * Group label to a JSON object whose values are strings such as "[60, 500]", read as minutes
     * then price for each package label.
     */
    public JSONObject times_group_console;
    /**
     * Client pseudo to a map of post position to seconds left; a client's entry is removed once
     * none of its posts are running, so the map size is the number of clients currently on a post.
     */
    public Map<String, Map<Integer, Integer>> clientsOnPostes;
    StackPane[] image_post;
    Image post_image;
    /**
     * Post position to group id, filled by setPostesGroupe; SectionPosteContent builds one post
     * for each positive position in it.
     */
    public Map<Integer, String> consolesPostes = new HashMap<Integer, String>();
    /**
     * Post position to the Post widget currently shown; entries are replaced when the grid is
     * rebuilt.
     */
    public Map<Integer, Post> allPostes = new HashMap<Integer, Post>();
    /**
     * Clients whose balances must be written on the next saveEtat, after which each is handed to
     * removeClientIfTemp.
     */
    List<String> accountsToSave = new ArrayList<String>();
    private ClientTempo dataBase = null;
    public Label current_user_time = null;
    public Label input_c_time_minute = null;
    public Label input_price_time_minute = null;

    /**
     * Shows the outcome of the last sendDataToArduino call.
     */
    public Label logBox = new Label("Log : no action");
    /**
     * current_time_select holds the minutes of the chosen package, and zero means nothing is
     * chosen; u is the button index while HeadContent builds the header buttons and Z counts the
     * posts added by SectionPosteContent.
     */
    public int 
    current_time_select = 0, 
    u = 0, Z = 0;

    public int WiFiPort = 8201;

    public BorderPane root_parent;
    public Login login;
    public Settings setting;
    Marquee contact;
    MenuBar menuBar = new MenuBar();
    Label topTimeLabel;
    Label pseudoAdmin = new Label("Admin");
    Stage fenetre = null;
    Serial Arduino = null;
    Button[] consoles;
    HBox root_menu;
	Button[] btnSetting;
    /**
     * Countdown of timer ticks before updatePost calls saveEtat; it starts at 8, is reset to 10
     * after each save and is forced to 1 when a post stops so that the next tick saves.
     */
    int SAVE_CLIENT_TIMES = 8;
    PreferencesApp settingData;
    /**
     * WiFiMode picks the socket path over the serial path in sendDataToArduino.
     */
    boolean WiFiMode = false, statusHosted = false, Linux = false;
    ClientSocket clientSocket = null;
    TextField editorClient;
    public boolean closeMessage = false;
    /**
     * Baseline reading for checkDateCom, moved forward on every normal check.
     */
    long startTime = Componant.getCurrentTimes();

    Gestion(Interface application, double Width, double Height ){ 
        // A failure to load preferences is only logged, and the logging call can itself throw,
        // hence the nested try.
        try {
            settingData = new PreferencesApp();
        } catch (Exception e) {
            try {
                Log.addLine(e.getMessage());
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
        this.application = application;
        // The stage whose close request is intercepted below and which is passed to the Login,
        // Licence and user dialogs.
        fenetre = application.parent;
        this.clientsOnPostes = new HashMap<String, Map<Integer, Integer>>();
        this.current_user_time = new Label("");
        root_parent = new BorderPane();
        dataBase = new ClientTempo();
        times_group_console = new JSONObject();
        selectClient = new ComboBox<String>();
        selectGroup = new ChoiceBox<String>();
        selectTimes = new ChoiceBox<String>();
        this.input_c_time_minute = new Label("");
        this.input_price_time_minute = new Label("");
        // The WiFi flag is stored as text; only "1" enables socket mode, and a missing key falls
        // back to "0", which means serial.
        String wifi_mode = settingData.get("WiFiModeGC", "0");
        this.WiFiMode = (wifi_mode != null && wifi_mode.equals("1")) ? true : false;
        this.WiFiIP = settingData.get("WiFiIPGC", "");
        if(WiFiMode){
            initHosted();
        }
        // Group and package choices stay disabled until a real client is chosen;
        // updateSelectGestion and the group listener enable them.
        selectTimes.setDisable(true);
        selectGroup.setDisable(true);
        topTimeLabel = new Label("--/--/---- --h:--");
        // Closing the window only exits when CanExit reports no client on a post; otherwise the
        // request is consumed, CanExit has already asked whether to switch everything off, and the
        // window is shown again.
        fenetre.setOnCloseRequest(new EventHandler<WindowEvent>() { 
            public void handle(WindowEvent we) { 
                if(!CanExit()){
                    we.consume();
                    application.parent.show();
                }
                else{
                    System.exit(1);
                }
            }
        });
        // groupe must exist before setPostesGroupe clears and refills it further down; updateList
        // runs before the listeners are attached, so filling the client list here fires none of
        // them.
        groupe = new TreeMap<String, Integer[]>();
        updateList();

        new AutoCompleteComboBoxListener<String>(selectClient);
        // Typing in the editable client box selects the matching item, if any, and refreshes the
        // form, so the displayed balance follows the text.
        selectClient.getEditor().textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                selectClient.getSelectionModel().select(newValue);
                updateSelectGestion();
            }
        });
        
        selectClient.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                updateSelectGestion();
            }
        });

        // Picking a package first clears the previous minutes, price and labels, so a blank or
        // unknown entry leaves current_time_select at zero and the add button refuses to credit.
        selectTimes.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                current_time_select = 0;
                input_c_time_minute.setText("");
                input_price_time_minute.setText("");
                current_time_select_label = "";
                price_time_select = "";
                try {
                    // A selection emptied by clearing the items arrives as -1, which makes get
                    // throw; the outer catch then leaves the fields cleared.
                    String timeLabel = selectTimes.getItems().get((int) newValue).toString();
                    JSONParser P = new JSONParser();
                    if(current_console_select!=null){
                        JSONObject group_times = (JSONObject) times_group_console.getOrDefault(current_console_select, null);
                        if(group_times!=null){
                            JSONArray tms_select = null;
                            try {
                                // The package value is a JSON array string; for example "1H"
                                // stored as "[60, 500]" gives 60 minutes, price text "500" and the
                                // label "500 " followed by DEVISE.
                                tms_select = (JSONArray) P.parse(group_times.getOrDefault(timeLabel, "")+"");
                            } catch (ParseException e) {}

                            if(tms_select!=null){
                                current_time_select_label = timeLabel;
                                current_time_select = Integer.parseInt(tms_select.get(0)+"");
                                price_time_select = tms_select.get(1)+"";
                                input_c_time_minute.setText(tms_select.get(0)+"");
                                input_price_time_minute.setText(tms_select.get(1)+" "+DEVISE);
                            }
                        }
                    }
                } catch (Exception e) {}
            }
        });
        this.Width = Width;
        this.Height = Height;
        // setPostesGroupe must fill consolesPostes before createInterface builds the grid;
        // createInterface then rebuilds it once more through SectionTopContent and
        // updateDisplayGroup(true).
        setApplication(application);
        setPostesGroupe();
        createInterface();
        context = this;
        // After the given delay every post is forced off without history rows, which sends the off
        // code for each position and saves balances, so the hardware starts from a known state.
        Componant.setTimeout(new Runnable() {
            public void run() {
                offAllPost(true);
            }
        }, 5000);
        // Starts the one-second tick with no initial delay.
        circleTime(0);
    }

    //selecter of gestion
    public void updateSelectGestion(){
        String groupLabel = "";
        // An index of -1 means the typed text matches no item, which counts as no client.
        int indexSelect = selectClient.getSelectionModel().getSelectedIndex();
        current_client = (indexSelect>=0) ? selectClient.getValue() : null;
        // "--" is the placeholder first item; with it or nothing chosen, the group and package
        // boxes reset to their blank first entry and lock.
        if(current_client==null || current_client.isEmpty() || current_client.equals("--")){
            selectTimes.setDisable(true);
            selectTimes.getSelectionModel().clearAndSelect(0);
            selectGroup.setDisable(true);
            selectGroup.getSelectionModel().clearAndSelect(0);
            current_time_select = 0;
            current_console_select = null;
        }
        else{
            selectGroup.setDisable(false);
            // A temporary client has no stored balance yet, so the balance label is just cleared.
            if(current_client.equals(CLIENT_TEMPORAIRE)){
                displayClientConsoleTime("", "");
            }
            else{
                try {
                    groupLabel = selectGroup.getSelectionModel().getSelectedItem().toString();
                } catch (Exception e) {}
                // With a real client and group, the group label is turned back into its id to show
                // the balance for that group.
                if(!groupLabel.isEmpty() && !groupLabel.equals("--")){
                    String groupId = getKey(items_console, groupLabel);
                    displayClientConsoleTime(current_client, groupId);
                }
            }
        }
    }

    /**
     * Each call starts its own Timer and so adds another one-second tick; the task runs on the
     * timer's thread and hands the work to Platform.runLater because updatePost and updateClock
     * change JavaFX nodes.
     */
    public void circleTime(int start){
        Timer timer = new Timer();
            TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Platform.runLater(() -> { 
                    try {
                        updatePost();
                        updateClock(topTimeLabel);
                    } catch (Exception e) {
                        try {
                            Log.addLine("Circle errors :"+e.getMessage());
                        } catch (IOException er) {}
                    }
                });
            }
        }; 
        // start is the initial delay in milliseconds and 1000 ms is the period; java.util.Timer
        // uses a non-daemon thread by default, so exiting relies on System.exit.
        timer.schedule(task, start, 1000L);
    }
    
    // a jump of the system clock warns once and closes the application
    public void checkDateCom(){
        // The gap since the last reading is divided by 1000; a result from 0 to 3 inclusive counts
        // as normal and becomes the new baseline. Readings 10000 then 13999 give 3 and pass, while
        // 14000 gives 4 and a reading below the baseline gives a negative value, both triggering
        // the warning.
        long tmp = Componant.getCurrentTimes();
        long diff = (tmp - startTime) / 1000;
        if(diff>=0 && diff<=3){
            startTime = tmp;
        }
        else{
            // closeMessage makes the dialog and the scheduled close happen only once; ordinary
            // gaps only pass when the method is called at short intervals.
            if(!closeMessage){
                JOptionPane.showMessageDialog(new JFrame(), Strings.checkDateCloseAppTimer, Strings.appName, JOptionPane.ERROR_MESSAGE);
                Componant.setTimeout(new Runnable() {
                    public void run() {
                        closeApp();
                    }
                }, 10000);
                closeMessage = true;
            }
        }
    }

    /**
     * Waits for the delay, switches every running post off with history rows and a save, then
     * exits with status 0.
     */
    public void closeApp(){
        Componant.setTimeout(new Runnable() {
            public void run() {
                offAllPost();
                System.exit(0);
            }
        }, 10000);
    }

    public void initHosted(){
    }

    public void initPortSerial(){
    }

    public void setLoginFrame(Login login_){
        this.login = login_;
    }

    /**
     * Undoes the disabling done by createInterface and by the logout button.
     */
    public void enableContent(){
        root_parent.setDisable(false);
    }

    public void createInterface(){
        // One third of the width, matching the three 33.33 percent header columns.
        width_col_top = (this.Width * 33.33) / 100;
        panel = new Pane[4];
        // The switch only places each section; the centre case builds the scroll pane before
        // SectionPosteContent because that method sizes parent_postes.
        for(int i=0; i<4; i++){
            switch(i){
                case 0:
                    panel[i] = new Pane(
                        HeadContent()
                    );
                    root_parent.setTop(panel[i]);
                    break;
                case 1:
                    panel[i] = new Pane(
                        SectionLeftContent()
                    );
                    root_parent.setLeft(panel[i]);
                    break;
                case 2:
                    parent_postes = new ScrollPane();
                    parent_postes.setVbarPolicy(ScrollBarPolicy.ALWAYS);
                    parent_postes.setHbarPolicy(ScrollBarPolicy.AS_NEEDED);
                    parent_postes.setBackground(null);
                    VBox center = new VBox();
                    Pane post_li = new Pane(
                        SectionPosteContent(groupe)
                    );
                    parent_postes.setContent(post_li);
                    // SectionTopContent runs after the first grid is built and, through
                    // updateDisplayGroup(true), replaces that grid with a fresh one.
                    center.getChildren().addAll(SectionTopContent(), parent_postes);
                    panel[i] = new Pane(
                        center
                    );
                    root_parent.setCenter(panel[i]);
                    break;
            }
        }
        root_parent.getStyleClass().add("back_style");
        // The whole screen stays disabled until enableContent is called, so nothing can be clicked
        // before a login.
        root_parent.setDisable(true);
        root_parent.getStyleClass().add("root");
        racine = new Scene(root_parent, Width, Height);

        try {
            // A missing stylesheet is ignored and the default look is used.
            racine.getStylesheets().add(getClass().getResource("/resources/css/style.css").toExternalForm());
        } catch (Exception e) {}

    }

	public VBox HeadContent(){
        // The TreeMap orders the buttons by key: alloff, history, logout; reset_menu depends on
        // this, since it hides btnSetting[1], the reports button.
        Map<String, String> btns_s = new TreeMap<String, String>();
        btns_s.put("alloff", "Éteindre tout");
        btns_s.put("history", "Rapports");
        btns_s.put("logout", "Verrouiller");
        VBox root_to = new VBox();
        GridPane rootTop = new GridPane();
        HBox rootTopCenter = new HBox();
        GridPane btns_root = new GridPane(); 
        ColumnConstraints col = new ColumnConstraints();
	    ColumnConstraints col1 = new ColumnConstraints();
        ColumnConstraints col2 = new ColumnConstraints();
	    col.setPercentWidth(33.33);
	    col1.setPercentWidth(33.33);
        col2.setPercentWidth(33.33);
        rootTop.getColumnConstraints().addAll(col, col1, col2);
        rootTop.setMinWidth(this.Width);
        rootTop.setMaxWidth(this.Width);
        Image img_logo;
        try {
            // getThisPath returns null for a missing file and the Image constructor then throws,
            // so a missing logo is simply skipped.
            img_logo = new Image(getThisPath("/resources/media/"+Strings.appLogo));
            ImageView logo = new ImageView(img_logo);
            logo.setFitHeight(Strings.logo_size[1]);
            logo.setFitWidth(Strings.logo_size[0]);
            logo.setTranslateX(20);
            rootTop.add(logo, 0, 0);
        } catch (Exception e1) {}
        topTimeLabel.setMinWidth(this.width_col_top);
        topTimeLabel.setAlignment(Pos.CENTER);
        topTimeLabel.getStyleClass().add("textTimeTop");
        rootTopCenter.getChildren().add(topTimeLabel);
        Pane topCenterPane = new Pane(
            rootTopCenter
        );

        int countBtns = btns_s.size();
		btnSetting = new Button[countBtns];
		ColumnConstraints[] col_btns = new ColumnConstraints[countBtns];
		// u is a shared field, so it is reset before numbering the buttons.
		u=0;
		for(Entry<String, String> page_menu : btns_s.entrySet()){
			btnSetting[u] = new Button();
			String pageKey = page_menu.getKey();
			String pageTitle = page_menu.getValue();
			try {
                Image icon = new Image(getThisPath("/resources/media/icon-"+pageKey.toLowerCase()+".png"));
                ImageView iconView = new ImageView(icon);
                iconView.setFitHeight(25);
                iconView.setFitWidth(25);
                btnSetting[u].setGraphic(iconView);
            } catch (Exception e1) {}
			btnSetting[u].setBackground(null);
			btnSetting[u].getStyleClass().add("top_menu_item");
			btnSetting[u].setCursor(Cursor.HAND);
            btnSetting[u].setText(pageTitle);
            // The key travels in the user data so the click handler switches on it rather than on
            // the French title.
            btnSetting[u].setUserData(pageKey);
			btns_root.add(btnSetting[u], u, 0);
            
			btnSetting[u].addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler() {
				@Override
				public void handle(Event arg0) {
					Button currentBtn = (Button) arg0.getSource();
					String attr = (String) currentBtn.getUserData();
					switch(attr){
                        case "history":
                            // check_licence returns the time left; reports only open while it is
                            // positive.
                            if(Licence.check_licence() > 0){
                                setting = new Settings(application.parent, context, null);
                                setting.Open("history");    
                            }
                            else{
                                Componant.alert("Veuillez renouveler votre licence afin de pouvoir accéder à ce menu.", "D'accord");
                            }
                        break;
                        // Logging out clears the admin name, disables the screen and opens the
                        // login window modally; showAndWait blocks this handler until it closes.
                        case "logout":
                            pseudoAdmin.setText("");
                            root_parent.setDisable(true);
                            login = new Login(fenetre);
                            login.setGestion(context);
                            login.frame.initOwner(frame);
                            login.frame.initStyle(StageStyle.UNDECORATED);
                            login.frame.showAndWait();
                        break;
                        case "alloff":
                            // Asks first; only the confirm button switches every running post off.
                            confirm("Souhaitez-vous vraiment éteindre tout les postes?", "Éteindre tout", "Annuler", new Runnable() {
                                public void run() {
                                    offAllPost();
                                }
                            }, null);
                        break;
					}
				}
			});
			++u;
        }
        StackPane btns_setting = new StackPane(
            btns_root
        );
        rootTop.add(topCenterPane, 1, 0);
        rootTop.add(btns_setting, 2, 0);
        rootTop.setStyle("-fx-background-color : #201c55");
        rootTop.setPadding(new Insets(10, 10, 10, 10));
        menuBar.setBackground(null);
        menuBar.setStyle("-fx-background-color : #171345");
        menuBar.setPadding(new Insets(0, 0, 0, 20));
        root_to.getChildren().addAll(menuBar, rootTop);
        return root_to;
    }
    
    public void reset_menu(int typeUser){
        // Type 1 admins get the configuration and administration menus; every other type only gets
        // Application.
        String[] menus = (typeUser == 1) ? new String[]{"Application", "Configurations", "Administration"} : new String[]{"Application"};
        Menu[] menu = new Menu[menus.length];
        Label[] titleMenu = new Label[menus.length];
        // Preferences are read again so the report limit below reflects the latest settings.
        this.settingData = new PreferencesApp();
        String lmtR = this.settingData.get("limiteRapportGC", null);
        this.menuBar.getMenus().clear();
        for (int m=0; m<menus.length; m++) {
            try {
                titleMenu[m] = new Label(new String(menus[m].getBytes(),"UTF-8"));
                // The title is a Label graphic rather than menu text so a click on it can be
                // caught directly.
                menu[m] = new Menu("",  titleMenu[m]);
				titleMenu[m].addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
					@Override
					public void handle(MouseEvent arg0) {
						Label current = (Label) arg0.getSource();
                        // The handler switches on the lower-cased title; each protected action is
                        // passed to AccesDenyAdminPassword to run after the admin password step,
                        // while "application" does nothing.
                        String slug = current.getText().toLowerCase();
                        AccesDenyAdminPassword denyPass = null;
						switch(slug) {
							case "administration" :
                                denyPass = new AccesDenyAdminPassword(context.fenetre, getAdmin(), new CustomRunnable() {
                                
                                    @Override
                                    public void run() {
                                        setting = new Settings(application.parent, context, frame);
                                        setting.Open("admins");
                                    }
                                });
							break;
							case "gestions des bons" :
                                denyPass = new AccesDenyAdminPassword(context.fenetre, getAdmin(), new CustomRunnable() {
                                
                                    @Override
                                    public void run() {
                                        setting = new Settings(application.parent, context, frame);
                                        setting.Open("bons");
                                    }
                                });
							break;
							case "Synchro" :
                                denyPass = new AccesDenyAdminPassword(context.fenetre, getAdmin(), new CustomRunnable() {
                                
                                    @Override
                                    public void run() {
                                    }
                                });
                            break;
							case "configurations" :
                                denyPass = new AccesDenyAdminPassword(context.fenetre, getAdmin(), new CustomRunnable() {
                                
                                    @Override
                                    public void run() {
                                        new Configurations(context, frame);
                                    }
                                });
							break;
							case "application" :
                            break;
						}
					}
				});
            } catch (UnsupportedEncodingException e) {}
            this.menuBar.getMenus().add(menu[m]);
        }
        // When "limiteRapportGC" is "1", admins of any type other than 1 lose the reports button;
        // HeadContent must already have built btnSetting.
        if(lmtR != null && lmtR.equals("1") && typeUser != 1){
            this.btnSetting[1].setVisible(false);
        }
        else{
            this.btnSetting[1].setVisible(true);
        }
    }
    
    public void updateClock(Label label){
        // Same day/month/year hour:minute layout as the placeholder text of the header label.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
        String date_hours = LocalDateTime.now().format(formatter);
        label.setText(date_hours);
    }

    Button licence_btn = new Button("Nouvelle licence");
    Label textLicence = new Label("License expirée");
    HBox root_licence = new HBox();
    protected Stage frame;

    public void checkLicence(){
        long vls = 0;
        // A positive result is the time left and is shown through displayerDelay; the contact
        // marquee only scrolls once the licence has run out. contact must already exist, which
        // SectionLeftContent ensures by creating it first.
        if((vls = Licence.check_licence()) > 0){
            this.textLicence.setText("Licence expire dans "+displayerDelay(vls));
            this.licence_btn.setText("Renouveler");
            this.root_licence.setId("root_licence");
            contact.stopAnimation();
        }
        else{
            this.root_licence.setId("root_licence_off");
            contact.startAnimation();
        }
    }

    /**
     * dc is in seconds and only the largest non-zero unit is shown: 90061 gives "1 jours", 7200
     * gives "2 heures" and 600 gives "10 minutes".
     */
    public String displayerDelay(long dc){
        String text = "";
        int days = (int) dc / 86400;
        int heures = (int) (dc - days * 86400) / 3600;
        int minutes = (int) (dc - days * 86400 - heures * 3600) / 60;
        if(days > 0){
            text = days+" jours";
        }
        else if(heures > 0){
            text = heures+" heure"+((heures>0) ? "s" : "");
        }
        else{
            // Below one minute the count is raised to 1, so 30 seconds still shows one minute.
            minutes = ((minutes > 0) ? minutes : 1);
            text = minutes+" minute"+((minutes>0) ? "s" : "");
        }
        return text;
    }

    /**
     * Builds the left column: licence box, admin box, the client form, the contact marquee and the
     * hardware log line, in that order.
     */
    public VBox SectionLeftContent(){
        VBox root_left = new VBox();
        VBox form = new VBox();
        VBox tmB = new VBox();
        VBox console_root = new VBox();
        VBox acount_minute_root = new VBox();
        VBox input_time_minute = new VBox();
        VBox input_price_time_root = new VBox();
        VBox admin_connect_data = new VBox();
        VBox licence_content = new VBox();
        HBox client_champ_line = new HBox();
        HBox account_times_root = new HBox();
        HBox root_current_user = new HBox();
        // contact must be created before checkLicence runs below, since checkLicence starts or
        // stops its animation.
        this.contact = new Marquee("CONTACT FOURNISSEUR : "+Strings.appDistNumber, "-fx-text-fill:#fb0;");
        FlowPane griTm = new FlowPane(Orientation.HORIZONTAL, 3, 1);
		FlowPane console_root_parent = new FlowPane(Orientation.HORIZONTAL, 2, 1);
        ImageView iconAdmin = new ImageView();
        ImageView iconLicence = new ImageView();
        Button see_admin_profil = new Button("Mon compte");
        contact.setStyle("-fx-background-color: #000000;");
        contact.setPadding(new Insets(10));
        contact.setAlignment(Pos.CENTER);

        try {
            iconLicence.setImage(new Image(Componant.getThisPath("/resources/media/certificate.png")));
        } catch (Exception e1) {}
        iconLicence.setFitHeight(40);
        iconLicence.setFitWidth(40);
        licence_content.getChildren().addAll(this.textLicence, this.licence_btn);
        this.root_licence.getChildren().addAll(iconLicence, licence_content);
        this.checkLicence();

        try {
            iconAdmin.setImage(new Image(Componant.getThisPath("/resources/media/icon-admin.png")));
        } catch (Exception e1) {}
        iconAdmin.setFitHeight(40);
        iconAdmin.setFitWidth(40);
        admin_connect_data.getChildren().addAll(this.pseudoAdmin, see_admin_profil);
        root_current_user.getChildren().addAll(iconAdmin, admin_connect_data);
        root_current_user.setId("admin_connect");
        root_current_user.setMinWidth(250);
        HBox.setMargin(admin_connect_data, new Insets(0, 5, 0, 15));
        see_admin_profil.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent arg0) {
                // An id of 0, the default when the admin map has none, opens nothing.
                int id = Integer.parseInt(context.getAdmin().getOrDefault("id", "0"));
                if(id > 0){
                    new AddNewUser(fenetre, "admin", "edit", null, context.getAdmin());
                }
            }
        });

        this.licence_btn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent arg0) {
                new Licence(fenetre, context);
            }
        });

        root_left.setStyle("-fx-background-color : #ffffffc4");
        root_left.setTranslateX(5);
        root_left.setTranslateY(0);
        root_left.setMaxWidth(300);
        root_left.setMinWidth(300);
        root_left.setMaxHeight(this.Height - 130);
        root_left.setMinHeight(this.Height - 130);
        Label title = new Label("Gestion client");
        Label input_client_title = new Label("Client : ");
        Label input_group_title = new Label("Console : ");
        Label input_time_title = new Label("Durée : ");
        Label input_time_minute_title = new Label("Minutes : ");
        Label input_time_price_title = new Label("Montant : ");
        
        input_client_title.getStyleClass().add("gestion_input_title");
        input_group_title.getStyleClass().add("gestion_input_title");
        input_time_title.getStyleClass().add("gestion_input_title");
        input_time_minute_title.getStyleClass().add("gestion_input_title");
        input_time_price_title.getStyleClass().add("gestion_input_title");
        current_user_time.getStyleClass().add("current_user_time");
        title.getStyleClass().add("gestion_title");

        Button addTime = new Button("Ajouter");
        Button gerer_client = new Button("Gérer");
        Button punition = new Button("P");
        
        addTime.setMinHeight(30);
        addTime.setMinWidth(150);
        addTime.getStyleClass().add("btn_add_time");
        gerer_client.getStyleClass().addAll("gestion_client_btns", "gestion_client_g_btn");
        punition.getStyleClass().addAll("gestion_client_btns", "gestion_client_p_btn");
        addTime.getStyleClass().add("gestion_client_addTime");
        
        gerer_client.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent arg0) {
                setting = new Settings(application.parent, context, null);
                setting.Open("clients");
            }
        });

        punition.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent arg0) {
                // Each check runs only while c is still true, so just the first failing check
                // shows an alert.
                boolean c = true;
                int puni = 0;
                if(current_client==null || current_client.isEmpty()){
                    c = false;
                    alert("Veuillez choisir le client concerné.", "D'accord");
                }
                if(c && (current_console_select==null || current_console_select.isEmpty())){
                    c = false;
                    alert("Veuillez choisir la console", "D'accord");
                }
                if(c){
                    // The penalty length in minutes comes from the group's GROUPEPOSTES row; a
                    // missing row or 0 means no penalty is configured.
                    String groupId = getKey(items_console, current_console_select);
                    List<Map<String, String>> findConsole = dataBase.select("GROUPEPOSTES", new HashMap<String, String>(){{
                        put("idGroupe", groupId);
                    }});
                    if(findConsole.size() > 0){
                        puni = Integer.parseInt(findConsole.get(0).getOrDefault("punition", "0"));
                    }
                    if(puni > 0){
                        int puni_ = puni;
                        Componant.confirm("Souhaitez-vous vraiment punir le compte \""+current_client+"\" ("+current_console_select+") de "+puni+"min ?", "Je confirme", "Annuler", new Runnable() {

                            @Override
                            public void run() {
                                // Minutes become seconds here, so a 5-minute penalty removes 300
                                // seconds; the history row of type "4" is only added when
                                // punitionTo succeeds.
                                if(punitionTo(current_client, groupId, puni_*60)){
                                    addToHistory("4", current_client, current_console_select, "", (puni_*60)+"", "");
                                }
                            }
                        }, null);
                    }
                    else{
                        Componant.alert("La punition n'est pas configurer pour les consoles \""+current_console_select+"\"", "Fermer");
                    }
                }
            }
        });
        
        addTime.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent arg0) {
                boolean c = true;
                // A failed computer date check blocks the credit before any other check runs.
                if(!Componant.checkComputerDate()){
                    c = false;
                    alert(Strings.checkDate, "D'accord");
                }
                if(c && (current_client==null || current_client.isEmpty())){
                    c = false;
                    alert("Veuillez choisir un client", "D'accord");
                }
                if(c && (current_console_select==null || current_console_select.isEmpty())){
                    c = false;
                    alert("Veuillez choisir la console", "D'accord");
                }
                // current_time_select stays zero until a package with a parsable array is picked.
                if(c && current_time_select <= 0){
                    c = false;
                    alert("Veuillez choisir le temps", "D'accord");
                }
                if(c){
                    Componant.confirm("Souhaitez-vous vraiment crédité le compte "+current_client+"?", "Crédité", "Annuler", new Runnable() {

                        @Override
                        public void run() {
                            String groupId = getKey(items_console, current_console_select);
                                String tmg = current_time_select_label;
                                String price = price_time_select;
                                int minutes = current_time_select;
                                // Choosing the temporary entry creates a new account and credits
                                // that instead; the new pseudo also becomes current_client.
                                current_client = (current_client.equals(CLIENT_TEMPORAIRE)) ? createTempoUser() : current_client;
                                if(Clients.getOrDefault(current_client, null)!=null){
                                    String console_name = current_console_select;
                                    // The history row of type "1" is written first, and its
                                    // success is required before the balance is raised; minutes
                                    // times 60 seconds are added, so a 60-minute package adds
                                    // 3600.
                                    boolean addHisto = addToHistory("1", current_client, current_console_select, "", minutes+"", price);
                                    if(addHisto &&  addTimeTo(current_client, groupId, (current_time_select*60))){
                                        // addTimeTo clears the package choice, so the client list
                                        // and group choice are put back to keep the form on the
                                        // same client and console.
                                        reloadSelectClient(current_client);
                                        autoSelectGroup(console_name);
                                    }
                                    else{
                                        Componant.alert("Nous avons rencontré un problème lors de l'exécution de votre action.\n Veuillez redémarrer le logiciel et reéssayer svp.", "D'accord");
                                    }
                                }
                        }
                    }, null);
                } 
            }
        });

        this.input_c_time_minute.getStyleClass().add("input_c_time_minute");
        this.input_c_time_minute.setMinWidth(80);
        this.input_c_time_minute.setMinHeight(30);
        this.input_c_time_minute.setAlignment(Pos.CENTER);
        input_time_minute_title.getStyleClass().add("gestion_input_title");
        input_time_minute.getChildren().addAll(input_time_minute_title, this.input_c_time_minute);
        VBox.setMargin(input_time_minute_title, new Insets(0, 0, 0, 10));
        VBox.setMargin(this.input_c_time_minute, new Insets(0, 0, 0, 10));


        this.input_price_time_minute.getStyleClass().add("input_c_time_minute");
        this.input_price_time_minute.setMinWidth(80);
        this.input_price_time_minute.setMinHeight(30);
        this.input_price_time_minute.setAlignment(Pos.CENTER);
        input_time_price_title.getStyleClass().add("gestion_input_title");
        input_price_time_root.getChildren().addAll(input_time_price_title, this.input_price_time_minute);
        VBox.setMargin(input_time_price_title, new Insets(0, 0, 0, 10));
        VBox.setMargin(this.input_price_time_minute, new Insets(0, 0, 0, 10));

        tmB.getChildren().addAll(input_time_title, selectTimes);
        griTm.getChildren().addAll(tmB, input_time_minute, input_price_time_root);
        selectClient.getStyleClass().add("inputGestion");
        selectClient.setMinWidth(180);
        selectGroup.getStyleClass().add("inputGestion");
        selectGroup.setMinWidth(150);
        selectTimes.getStyleClass().add("inputGestion");
        selectTimes.setMinWidth(80);
        selectTimes.setMaxWidth(80);
        this.current_user_time.setMinWidth(100);
        this.current_user_time.setAlignment(Pos.CENTER);
        HBox.setMargin(this.current_user_time, new Insets(0, 0, 0, 10));
        account_times_root.getChildren().addAll(this.current_user_time);
        acount_minute_root.getChildren().addAll(account_times_root);
        console_root.getChildren().addAll(input_group_title, selectGroup);
        
        client_champ_line.getChildren().addAll(selectClient, gerer_client, punition);
        console_root_parent.setPadding(new Insets(10, 0, 10, 0));
        console_root_parent.getChildren().addAll(console_root, acount_minute_root);
        logBox.setAlignment(Pos.CENTER_RIGHT);
        // The form stacks the client line, the group and balance row, the package row and the add
        // button.
        form.getChildren().addAll(input_client_title, client_champ_line, console_root_parent, griTm, addTime);
        VBox.setMargin(input_client_title, new Insets(5, 0, 0, 0));
        VBox.setMargin(addTime, new Insets(5, 0, 0, 0));
        form.setPadding(new Insets(0, 10, 10, 10));
        form.setSpacing(5);
        root_left.getChildren().addAll(this.root_licence, root_current_user, title, form, contact, logBox);
        VBox.setMargin(title, new Insets(0, 25, 0, 25));
        VBox.setMargin(root_current_user, new Insets(0, 25, 10, 25));
        VBox.setMargin(this.root_licence, new Insets(10, 25, 0, 25));
        VBox.setMargin(this.contact, new Insets(15, 5, 0, 5));
        VBox.setMargin(this.logBox, new Insets(15, 5, 0, 5));
        return root_left;

    }
    
    public HBox SectionTopContent(){
		root_menu = new HBox();
        // The two maps are created here because updateDisplayGroup fills them right away.
        items_console = new TreeMap<String, String>();
        icons_items_console = new TreeMap<String, String>();
        updateDisplayGroup(true);
        selectGroup.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // A new group clears the package list back to one blank entry and forgets the
                // chosen console, package and balance text.
                selectTimes.getItems().clear();
                selectTimes.getItems().add("");
                current_console_select = null;
                current_time_select = 0;
                current_user_time.setText("");
                try {
                    String consol = selectGroup.getItems().get((int) newValue).toString();
                    JSONObject consol_tms = (JSONObject) times_group_console.getOrDefault(consol, null);
                    if(consol_tms!=null){
                        // Packages are keyed by their minute count, so the list comes out in
                        // ascending duration, and packages with equal minutes share one key, so
                        // only the last one read is listed. "30min" as "[30, 250]" and "1H" as
                        // "[60, 500]" list as blank, "30min", "1H".
                        TreeMap<Integer, String> timesOrder = new TreeMap<Integer, String>();
                        JSONParser jsonparse = new JSONParser();
                        consol_tms.keySet().forEach(key -> {
                            JSONArray tp = new JSONArray();
                            try {
                                tp = (JSONArray) jsonparse.parse((String) consol_tms.getOrDefault(key, "[]"));
                            } catch (org.json.simple.parser.ParseException e) {
                                e.printStackTrace();
                            }
                            timesOrder.put(Integer.parseInt(tp.get(0)+""), (String) key);
                        });
                        
                        for (Entry<Integer, String> entry : timesOrder.entrySet()) {
                            String value = entry.getValue();
                            selectTimes.getItems().add(value);
                        }
                        // current_console_select is only set when the label has package data, so
                        // the blank entry leaves it null.
                        current_console_select = consol;
                        if(current_client!=null && !current_client.isEmpty()){
                            String groupId = getKey(items_console, current_console_select);
                            displayClientConsoleTime(current_client, groupId);
                        }
                    }
                    // The package box opens only when both a console and a client are chosen.
                    if(!consol.isEmpty() && current_client!=null && !current_client.isEmpty()){
                        selectTimes.setDisable(false);
                    }
                    else{
                        selectTimes.setDisable(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        root_menu.setStyle("-fx-background-color : #ffffffc4");
        root_menu.setTranslateX(10);
        root_menu.setTranslateY(0);
        root_menu.setMaxWidth(this.Width - 320);
        root_menu.setMinWidth(this.Width - 320);
        root_menu.setMaxHeight(50);
        root_menu.setMinHeight(50);
        return root_menu;

    }
    
    public void reset_list_poste(boolean config){
        // Unless config is true, every running post is switched off, with history rows and a save,
        // before the grid is rebuilt.
        if(!config){
            offAllPost();
        }
        // Group data is reloaded first so the new grid matches the current GROUPEPOSTES rows.
        this.setPostesGroupe();
        Pane post_li = new Pane(
            SectionPosteContent(groupe)
        );
        parent_postes.setContent(post_li);
    }

    public FlowPane SectionPosteContent(Map<String, Integer[]> groupes){
        
        // The vertical gap grows with every ten posts: 25 posts give R of 2 and a gap of 3.
        int R = consolesPostes.size() / 10;
        int post_total = consolesPostes.size();
        Z = 0;
        FlowPane root = new FlowPane(Orientation.HORIZONTAL, 10, R+1);
        VBox[] poste_root = new VBox[post_total];
        image_post = new StackPane[post_total];
        post_image = null;
        root.setMinWidth(this.Width - 320);
        parent_postes.setMaxWidth(this.Width - 320);
        parent_postes.setMaxHeight(this.Height - 180);
        parent_postes.setMinHeight(this.Height - 180);
        parent_postes.setTranslateX(10);
        parent_postes.setTranslateY(0);
        root.setBackground(null);
        parent_postes.setBackground(null);
        parent_postes.getStyleClass().add("parent_post");
        root.setPadding(new Insets(5));
        try {
            post_image = new Image(getThisPath("/resources/media/post.png"));
        } catch (Exception e1) {}
        // Positions of zero or below, and positions without a group, get no post.
        for (int postPosition : consolesPostes.keySet()) {
            int i = Z;
            String groupId = consolesPostes.getOrDefault(postPosition, null);
             if(groupId!=null && postPosition>0) {
                Post poste = new Post(postPosition, post_image);
                poste.setGroup(groupId);
                poste.getPost().addEventHandler(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent action) {
                        Pane post = (Pane) action.getSource();
                        // The post's position is read back from the pane's user data; zero or
                        // below only writes a log line.
                        int index = (int) post.getUserData();
                        if(index > 0){
                            Post currentPost = allPostes.getOrDefault(index, null);
                            int seconds_client = 0;
                            if(currentPost==null){return;}
                            if(!currentPost.isOn()){
                                // Starting a post needs a chosen client other than the "--"
                                // placeholder.
                                if(current_client!=null && !current_client.equals("--") && !current_client.isEmpty()){
                                    try {
                                        JSONObject account_client = Clients.getOrDefault(current_client, null);
                                        if(account_client!=null){
                                            // The seconds come from the client's balance for the
                                            // post's group; a missing entry counts as 0.
                                            seconds_client = Integer.parseInt(account_client.getOrDefault(currentPost.getGroup(), 0)+"");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    boolean clientGroupOn = false;
                                    
                                    // A client may run only one post per group, so every post the
                                    // client already holds is checked against this post's group.
                                    Map<Integer, Integer> clientPosts = clientsOnPostes.getOrDefault(current_client, null);
                                    if(clientPosts!=null){
                                        for (int clientPostIndex: clientPosts.keySet()) {
                                            Post clientPost = allPostes.getOrDefault(clientPostIndex, null);
                                            if(clientPost!=null && !clientGroupOn){
                                                clientGroupOn = clientPost.getGroup()==currentPost.getGroup();
                                            }
                                        }
                                    }
                                    if(clientGroupOn){
                                        
                                        alert("Ce client utilise déjà son compte "+items_console.getOrDefault(currentPost.getGroup(), "").toUpperCase()+" sur un autre poste", "D'accord");
                                    }
                                    else{
                                        if(seconds_client > 0){
                                            if(clientPosts==null){
                                                clientPosts = new HashMap<Integer, Integer>();
                                            }
                                            // The on code goes out first, then the post is powered
                                            // with the client's full balance for that group, and
                                            // the client is recorded against this position.
                                            sendDataToArduino(index, seconds_client);
                                            currentPost.power(seconds_client);
                                            currentPost.setClient(current_client);
                                            clientPosts.put(index, seconds_client);
                                            clientsOnPostes.put(current_client, clientPosts);
                                            addToHistory("2", current_client, items_console.getOrDefault(currentPost.getGroup(), currentPost.getGroup()), "Poste "+index);
                                            // Selecting index 0, the "--" placeholder, clears the
                                            // form for the next client.
                                            selectClient.getSelectionModel().clearAndSelect(0);
                                        }
                                        else
                                        {
                                            
                                            alert("Ce client ne dispose pas de minute dans son compte "+items_console.getOrDefault(currentPost.getGroup(), "").toUpperCase(), "D'accord");
                                        }
                                    }
                                }
                                else
                                {
                                    
                                    alert("Veuillez choisir un client svp", "D'accord");
                                }
                            }
                            else{
                                
                                // Switching a running post off keeps its remaining seconds, which
                                // updatePost has already mirrored into Clients, and queues the
                                // account for saving.
                                Componant.confirm("Souhaitez vous vraiment éteindre le Post "+index, "Éteindre", "Annuler", new Runnable() {
                                    public void run() {
                                        currentPost.power(0);
                                        sendDataToArduino(index, 0);
                                        
                                        Map<Integer, Integer> clientPosts = clientsOnPostes.getOrDefault(currentPost.getClient(), null);
                                        if(clientPosts!=null){
                                            clientPosts.remove(currentPost.getPosition());
                                            // When the client has no post left, its whole entry is
                                            // dropped from clientsOnPostes.
                                            if(clientPosts.size()==0){
                                                clientPosts.clear();
                                                clientPosts = null;
                                            }
                                        }

                                        if(clientPosts==null){
                                            clientsOnPostes.remove(currentPost.getClient());
                                        }
                                        else{
                                            clientsOnPostes.put(currentPost.getClient(), clientPosts);
                                        }

                                        String groupe_name = items_console.getOrDefault(currentPost.getGroup(), "");
                                        
                                        addToHistory("3", currentPost.getClient(), items_console.getOrDefault(currentPost.getGroup(), currentPost.getGroup()), "Poste "+index);
                                        if(!accountsToSave.contains(currentPost.getClient())){
                                            accountsToSave.add(currentPost.getClient());
                                        }
                                        // Forces a save on the next timer tick.
                                        SAVE_CLIENT_TIMES = 1;
                                        currentPost.clear();
                                    }
                                }, null);
                            }
                        }
                        else{
                            try {
                                Log.addLine("Poste "+index+" click");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                // The post is registered under its position, replacing any post from an earlier
                // build.
                allPostes.put(postPosition, poste);
                root.getChildren().add(poste.getPost());
                Z++;
            } 
        }
        return root;
    }
    
    public void setPostesGroupe(){
        // Both maps are cleared first so groups or posts deleted from the table disappear.
        this.groupe.clear();
        this.consolesPostes.clear();
        try {
            if(this.dataBase != null){
                List<Map<String, String>> list_consoles = this.dataBase.select("GROUPEPOSTES");
                JSONParser jsonparser = new JSONParser();
                for(int k = 0; k < list_consoles.size(); k++){
                    
                    Map<String, String> current_ = list_consoles.get(k);
                    Integer[] groupPosts = null;
                    JSONArray lspt = null;
                    try {
                        // "listPostesGroupe" holds a JSON array of positions; "[1,2,5]" maps 1, 2
                        // and 5 to this group id in consolesPostes and stores {1, 2, 5} in groupe.
                        // A position listed by two groups ends up with the group read last.
                        Object lspt_ = jsonparser.parse(current_.get("listPostesGroupe"));
                        lspt = (JSONArray) lspt_;
                        groupPosts = new Integer[lspt.size()];
                    } catch (Exception e) {
                        lspt = new JSONArray();
                        // A missing or unreadable list leaves this group without posts.
                        groupPosts = new Integer[0];
                    }
                    if(lspt != null){
                        for(int w = 0; w < lspt.size(); w++){
                            int ppost = Integer.parseInt(lspt.get(w).toString());
                            consolesPostes.put(ppost, current_.get("idGroupe"));
                            groupPosts[w] = ppost;
                        }
                        groupe.put(current_.get("idGroupe"), groupPosts);
                        String[] ss = new String[groupPosts.length];
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only hides or shows existing posts; "allconsole" shows them all, and any other id shows just
     * the posts of that group.
     */
    public void show_post(String current){
        for (Entry<Integer, Post> indexAndPost: allPostes.entrySet()) {
            Post post = indexAndPost.getValue();
            if(current.equals("allconsole")){
                post.getPost().setVisible(true);
            }
            else{
                if(current.equals(post.getGroup())){
                    post.getPost().setVisible(true);
                }
                else{
                    post.getPost().setVisible(false);
                }
            }
        }
    }

    /**
     * Reverse lookup by scanning the entries; returns the first key in iteration order whose value
     * equals the given one, or null if none does. value must not be null. For example, the label
     * "TOUT" gives "allconsole".
     */
    public static <K, V> K getKey(Map<K, V> map, V value){
        for (Entry<K, V> entry : map.entrySet()){
            if (value.equals(entry.getValue())){
                return entry.getKey();
            }
        }
        return null;
    }

    public void removeClientIfTemp(String client){
        try {
            // Hands the pseudo to the database layer's temporary-client cleanup, then reloads
            // Clients and the client list.
            this.dataBase.deleteClientTempoNoTime(client);
            updateList();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * The shorter forms fill the missing columns with empty strings.
     */
    public void addToHistory(String type, String client, String console){
        addToHistory(type, client, console, "", "", "");
    }

    public void addToHistory(String type, String client, String console, String post){
        addToHistory(type, client, console, post, "", "");
    }
    
    /**
     * Type codes used in this class: "1" credit, "2" post started, "3" post stopped, "4" penalty.
     * The date is stored in whole seconds since the epoch, and the result is whatever the INSERT
     * query reports.
     */
    public boolean addToHistory(String type, String client, String console, String post, String duree, String price){
        // Needs setAdmin to have run, since adminAccount is read directly; an account without "id"
        // is recorded as "0".
        String idAdmin = context.adminAccount.getOrDefault("id", "0").toString();
        java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
        long created = timestamp.getTime() / 1000;
        Map<String, String> _params = new HashMap<String, String>(){{
            put("HType", type);
            put("HClient", client);
            put("HConsole", console);
            put("HDuree", duree);
            put("HPrice", price);
            put("HAdmin", idAdmin);
            put("HPost", post);
            put("HDate", created+"");
        }};
        return this.dataBase.query("INSERT", "HISTORYS", _params);
    }

    /**
     * Runs on each timer tick, on the JavaFX thread.
     */
    public void updatePost(){
        java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
        long tmH = timestamp.getTime() / 1000;
        List<String> tempo_client = new ArrayList<String>();
        List<Integer> clientPostExbite = new ArrayList<Integer>();
        // Over copies, because posts that reach 0 are removed from both maps below.
        for (Entry<String, Map<Integer, Integer>> current: new HashMap<String, Map<Integer, Integer>>(this.clientsOnPostes).entrySet()) {
            String client = current.getKey();
            Map<Integer, Integer> postSeconds = current.getValue();
            if(postSeconds != null){
                for(Entry<Integer, Integer> pm: new HashMap<Integer, Integer>(postSeconds).entrySet()) {
                    int postIndex = pm.getKey();
                    Post currentPost = allPostes.getOrDefault(postIndex, null);
                    boolean oldStatus = currentPost.isOn();
                    // Each running post loses one second per tick; the new count is written both
                    // to the client's post map and to the client's balance in Clients, so a later
                    // save stores the live value.
                    currentPost.decrement(1);
                    postSeconds.put(postIndex, currentPost.getTime());
                    updateLocalClientTime(client, currentPost.getGroup(), currentPost.getTime());
                    // The visible balance is refreshed only when this post's group is the one
                    // chosen in the form and its client is the chosen client.
                    String selectedGroupId =  (this.current_console_select != null) ? getKey(this.items_console, this.current_console_select) : null;
                    if(selectedGroupId != null && selectedGroupId.equals(currentPost.getGroup())){
                        if(this.current_client != null && client.equals(this.current_client)){
                            displayClientConsoleTime(client, currentPost.getGroup());
                        }
                    }
                    if(!currentPost.isOn()){
                        // The off code and the type "3" history row are sent only for a post that
                        // was on before this tick, so a post already off is cleaned up without
                        // repeating them.
                        if(oldStatus){
                            this.sendDataToArduino(currentPost.getPosition(), 0);
                            this.addToHistory("3", currentPost.getClient(), this.items_console.getOrDefault(currentPost.getGroup(), currentPost.getGroup()), "Poste "+currentPost.getPosition());
                        }
                        postSeconds.remove(currentPost.getPosition());
                        if(postSeconds.size()==0){
                            // Setting the local map to null makes the code after the loop drop the
                            // client from clientsOnPostes.
                            postSeconds = null;
                        }
                        if(!accountsToSave.contains(client)){
                            accountsToSave.add(client);
                        }
                        SAVE_CLIENT_TIMES = 1;
                        currentPost.clear();
                    }
                }
                if(postSeconds==null){
                    this.clientsOnPostes.remove(client);
                }
                else{
                    this.clientsOnPostes.put(client, postSeconds);
                }
            }
        }
        // With the counter at 8, the first save happens after 8 ticks, then every 10 ticks, or on
        // the tick after a post stops.
        this.SAVE_CLIENT_TIMES--;
        if(this.SAVE_CLIENT_TIMES<=0){
            this.SAVE_CLIENT_TIMES = 10;
            this.saveEtat();   
        }
    }

    public void saveEtat(){
        // Queued clients and every client on a post are merged into one list without duplicates.
        List<String> clients = new ArrayList<String>();
        for(int i=0; i<this.accountsToSave.size(); i++){
            String cl = accountsToSave.get(i);
            if(!clients.contains(cl)){
                clients.add(cl);
            }
        }
        for (Entry<String, Map<Integer, Integer>> cli: clientsOnPostes.entrySet()) {
            if(!clients.contains(cli.getKey())){
                clients.add(cli.getKey());
            }
        }
        List<Map<String, String>> updateData = new ArrayList<Map<String,String>>();
        List<Map<String, String>> updateWhere = new ArrayList<Map<String,String>>();
        for (int y=0; y<clients.size(); y++) {
            String client = clients.get(y);
            JSONObject clientData = this.Clients.getOrDefault(client, null);
            // Names missing from Clients are skipped; each row written pairs the client's full
            // JSON balance with its pseudo.
            if(clientData!=null){
                updateData.add(new HashMap<String, String>() {{
                    put("timesClient", clientData.toJSONString());
                }});
                updateWhere.add(new HashMap<String, String>(){{
                    put("pseudoClient", client);
                }});
            }
          }
          if(updateData.size() > 0){
              // Only after a successful batch update are queued accounts passed to
              // removeClientIfTemp, the lists reloaded and the queue cleared; on failure, or when
              // nothing was written, the queue stays for the next save.
              if(this.dataBase.updates("CLIENTS", updateData, updateWhere)){
                    if(accountsToSave.size() > 0){
                    for(int z=0; z<accountsToSave.size(); z++){
                        this.removeClientIfTemp(accountsToSave.get(z));
                    }
                    this.updateList();
                }
                accountsToSave.clear();
            }
        }
    }

    /**
     * Only touches accounts already loaded; an unknown pseudo is ignored.
     */
    public void updateLocalClientTime(String clientName, String group, int seconds){
        JSONObject accountClient = this.Clients.getOrDefault(clientName, null);
        if(accountClient!=null){
            accountClient.put(group, seconds);
            this.Clients.put(clientName, accountClient);
        }
    }

    /**
     * second holds seconds. Below 60 only the seconds are shown: 5 gives "05" and 60 gives "01:00".
     * Above that: 125 gives "02:05" and 3725 gives "1:02:05". Zero or negative gives "".
     */
    public String tmDisplay(long second){
        String text = "";
        if (second > 0) {
            long[] l = new long[3];
            if(second < 60){
                text += ((second < 10) ? "0" : "")+second;
            }
            else{
                l[0] = (second / 3600);
                l[1] = (second - l[0] * 3600)/60;
                l[2] = (second - ((l[0] * 3600))) - (l[1] * 60);
                // Hours are not padded while minutes and seconds are: 36000 gives "10:00:00" and
                // 3600 gives "1:00:00".
                text += ((l[0] > 0) ? ( l[0] + ":" ) : "")+( (l[1] > 0) ? ( ((l[1] < 10) ? "0" : "") + l[1] + ":" ) : "00:" ) + ((l[2] > 0) ? (((l[2] < 10) ? "0" : "") + l[2]) : "00");
            }
        }
        
        return text;
    }

    public Interface getApplication() {
        return application;
    }

    public void setApplication(Interface application) {
        this.application = application;
    }

    public InputStream getThisPath(String file){
        // The leading "/" makes the path absolute on the classpath; a missing resource yields
        // null.
        InputStream url = Gestion.class.getResourceAsStream(file);
        return url;
        
    }

    public void updateList(){
        updateList(null);
    }

    public void updateList(String search){
        updateList(search, true);
    }

    public void updateList(String search, boolean reloadSelect){
        // Clients is replaced by a new TreeMap, so names stay sorted whatever the query order.
        this.Clients = new TreeMap<String, JSONObject>();
        try {
            if(this.dataBase != null){
                Map<String, String> wheres = new HashMap<String, String>();
                List<Map<String, String>> clients_list = this.dataBase.select("CLIENTS", wheres, "ORDER BY pseudoClient ASC");
                JSONParser jsonparser = new JSONParser();
                for(int k = 0; k < clients_list.size(); k++){
                    
                    Map<String, String> current_ = clients_list.get(k);
                    JSONParser parset = new JSONParser();
                    JSONObject lspt = new JSONObject();;
                    try {
                        // A row whose "timesClient" does not parse keeps an empty balance object.
                        lspt = (JSONObject) parset.parse(current_.get("timesClient"));
                    } catch (Exception e) {}
                    Clients.put(current_.get("pseudoClient"), lspt);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The list always starts with "--" and the temporary entry, then the names containing the
        // search text, ignoring case; the previous value is selected again if it is still listed.
        if(reloadSelect){
            String selectItem = selectClient.getValue();
            this.selectClient.getItems().clear();
            this.selectClient.getItems().addAll("--", CLIENT_TEMPORAIRE);
            for (Entry<String, JSONObject> entry : this.Clients.entrySet()) {
                String current = entry.getKey().toString();
                if(search==null || search.isEmpty() || current.toLowerCase().contains(search.toLowerCase())){
                    selectClient.getItems().add(entry.getKey().toString());
                }
            }
            selectClient.getSelectionModel().select(selectItem);
        }
    }

    public void reloadSelectClient(){
        reloadSelectClient(null);
    }

    /**
     * Rebuilds the list from the loaded Clients without reading the database or filtering; only a
     * non-null argument is selected afterwards.
     */
    public void reloadSelectClient(String select_client){
        this.selectClient.getItems().clear();
        this.selectClient.getItems().addAll("--", CLIENT_TEMPORAIRE);
        for (Entry<String, JSONObject> entry : this.Clients.entrySet()) {
            selectClient.getItems().add(entry.getKey().toString());
        }
        if(select_client!=null){
            selectClient.getSelectionModel().select(select_client);
        }
    }

    /**
     * A blocking dialog with one custom button labelled B; the answer is not read.
     */
    public void alert(String M, String B) {
        Alert confirm = new Alert(AlertType.CONFIRMATION);
        ButtonType yes = new ButtonType(B);
        
        confirm.setTitle("Avertissement");
        confirm.setHeaderText(M);
        confirm.getButtonTypes().setAll(yes);
        confirm.showAndWait();
    }

    /**
     * Blocks until answered; the first button runs success, the second runs cancel, and either
     * runnable may be null.
     */
    public void confirm(String M, String Ok, String No, Runnable success, Runnable cancel) {
        Alert confirm = new Alert(AlertType.CONFIRMATION);
        ButtonType yes = new ButtonType(Ok);
        ButtonType no = new ButtonType(No);
        confirm.setTitle("Avertissement");
        confirm.setHeaderText(M);
        confirm.getButtonTypes().setAll(yes, no);
        Optional<ButtonType> result = confirm.showAndWait();
        
        if (result.get() == yes){
            if(success!=null){success.run();}
        }
        else{
            if(cancel!=null){cancel.run();}
        }
    }

    public boolean punitionTo(String client, String categorie, int p){
        boolean a = false;
        try {
            JSONObject account_client = this.Clients.getOrDefault(client, null);
            String tms = null;
            if(account_client != null){
                
                // The penalty is capped at the balance: 200 left with 300 asked removes 200 and
                // leaves 0, while 1000 left loses 300 and keeps 700.
                int old = Integer.parseInt(account_client.getOrDefault(categorie, 0)+""); p = (old<=p) ? old : p; old -= p;
                
                account_client.put(categorie, old);
                tms = account_client.toJSONString();
                String TMS = tms;
                Map<String, String> _params = new HashMap<String, String>(){{
                    put("timesClient", TMS);
                }};
                Map<String, String> _where = new HashMap<String, String>(){{
                    put("pseudoClient", client);
                }};
                // The new balance is written and shown, then a running post of the same group is
                // set to it so its countdown continues from the reduced value; the loop stops at
                // the first such post.
                this.dataBase.query("UPDATE", "CLIENTS", _params, _where);
                displayClientConsoleTime(client, categorie);
                
                Map<Integer, Integer> postSeconds = this.clientsOnPostes.getOrDefault(client, null);
                if(postSeconds != null){
                    for(Entry<Integer, Integer> pm: postSeconds.entrySet()) {
                        int postIndex = pm.getKey();
                        Post currentPost = allPostes.getOrDefault(postIndex, null);

                        if(categorie.equals(currentPost.getGroup())){
                            currentPost.setSecond(old);
                            postSeconds.put(postIndex, old);
                            break;
                        }
                    }
                    this.clientsOnPostes.put(client, postSeconds);
                }
                // Any exception before this point leaves the result false.
                a = true;
            }
        } catch (Exception e) {}
        return a;
    }

    public String createTempoUser(){
        String pseudo = this.dataBase.generateNewUserPseudo();
        JSONObject user_groupe_console = new JSONObject();
        // The new account starts at 0 for every entry of items_console, "allconsole" included;
        // "tempoClient" set to "1" marks it as temporary.
        for(Entry<String, String> console : this.items_console.entrySet()){
            user_groupe_console.put(console.getKey(), 0);
        }
        Map<String, String> _params = new HashMap<String, String>(){{
            put("nameClient", "");
            put("pseudoClient", pseudo);
            put("timesClient", user_groupe_console.toJSONString());
            put("passClient", "");
            put("tempoClient", "1");
        }};
        this.dataBase.query("INSERT", "CLIENTS", _params);
        // The account is added to Clients right away so the credit that follows can find it before
        // any reload.
        Clients.put(pseudo, user_groupe_console);
        return pseudo;
    }

    public boolean addTimeTo(String client, String categorie, int time){
        boolean end = false;
        String client_add = client;
        try {
            JSONObject account_client = this.Clients.getOrDefault(client, null);
            String tms = null;
            if(account_client != null){
                
                // time is in seconds and is added to the current group balance: 1800 left plus
                // 3600 gives 5400.
                int old = Integer.parseInt(account_client.getOrDefault(categorie, 0)+""); old += time;
                
                account_client.put(categorie, old);
                tms = account_client.toJSONString();
                String TMS = tms;
                Map<String, String> _params = new HashMap<String, String>(){{
                    put("timesClient", TMS);
                }};
                Map<String, String> _where = new HashMap<String, String>(){{
                    put("pseudoClient", client_add);
                }};
                // The package choice, the balance label and any running post of that group are
                // only updated when the UPDATE succeeds, which is also the only case that returns
                // true; every such post is set to the new total.
                if(this.dataBase.query("UPDATE", "CLIENTS", _params, _where)){
                    end = true;
                    selectTimes.getSelectionModel().clearAndSelect(0);
                    current_time_select = 0;
                    displayClientConsoleTime(client_add, categorie);
                    
                    Map<Integer, Integer> clientPosts = this.clientsOnPostes.getOrDefault(client_add, null);
                    if(clientPosts!=null){
                        
                        for(Entry<Integer, Integer> pm: clientPosts.entrySet()) {
                            int postIndex = pm.getKey();
                            Post currentPost = allPostes.getOrDefault(postIndex, null);

                            if(currentPost.getGroup().equals(categorie)){
                                currentPost.setSecond(old);
                                clientPosts.put(postIndex, old);
                            }
                        }
                        this.clientsOnPostes.put(client_add, clientPosts);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return end;
    }

    /**
     * csl is a group id; an empty client, the temporary entry, an empty or "--" group, or a
     * balance of zero leaves the label blank. Both arguments must be non-null.
     */
    public void displayClientConsoleTime(String clt, String csl){
        
        if(current_user_time!=null){
            current_user_time.setText("");
            if(!clt.isEmpty() && !csl.equals("--") && !csl.isEmpty() && !csl.equals("--") && !clt.equals(CLIENT_TEMPORAIRE)){
                JSONObject account_client = this.Clients.getOrDefault(clt, null);
                if(account_client != null){
                    int old = Integer.parseInt(account_client.getOrDefault(csl, 0)+""); 
                    if(old > 0){
                        current_user_time.setText(tmDisplay(old));
                    }
                }
            }
        }
    }

    public void offAllPost(){
        this.offAllPost(false);
    }

    /**
     * With force true every post is handled whether it is on or not, and no history rows are
     * written; otherwise only running posts are switched off, each with a type "3" row.
     */
    public void offAllPost(boolean force){
        for (Entry<Integer, Post> indexAndPost: allPostes.entrySet()) {
            Post post = indexAndPost.getValue();
            if(post.isOn() || force){
                if(!force){
                    this.addToHistory("3", post.getClient(), this.items_console.getOrDefault(post.getGroup(), post.getGroup()), "Poste "+post.getPosition());
                }
                // A client is dropped from clientsOnPostes and queued for saving only when it is
                // not already queued.
                if(!accountsToSave.contains(post.getClient())){
                    this.clientsOnPostes.remove(post.getClient());
                    accountsToSave.add(post.getClient());
                }
                post.forceOff();
                this.sendDataToArduino(post.getPosition(), 0);
            }
        }
        // Saves at once so the remaining balances are stored before anything else happens.
        this.saveEtat();
    }

    private void closeWindowEvent(WindowEvent event) {
    }

    /**
     * Returns true when no client is on a post; otherwise it asks, and confirming switches
     * everything off and exits with status 1, so a false result only reaches the caller when the
     * user cancels.
     */
    public boolean CanExit(){
        boolean a = true;
        if(clientsOnPostes.size()>0){
            a = false;
            confirm("Souhaitez-vous éteindre tout les postes?", "Éteindre tout", "Annuler", new Runnable() {
                public void run() {
                    offAllPost();
                    System.exit(1);
                }
            }, null);
        }
        return a;
    }
    /**
     * Counts clients with at least one running post, not posts.
     */
    public int getPostesOn(){return clientsOnPostes.size();}
	/**
	 * Also shows the admin's pseudo and rebuilds the menu bar; a missing "typeAdmin" is treated as
	 * 2, which gets the restricted menu set.
	 */
	public void setAdmin(Map<String, String> account) {
        adminAccount = account;
        pseudoAdmin.setText(account.getOrDefault("pseudoAdmin", ""));
        reset_menu(Integer.parseInt(account.getOrDefault("typeAdmin", "2")));
	}
	public Map<String, String> getAdmin(){return adminAccount;}
    
    /**
     * Reloads the currency and WiFi settings, resets the group choice to its blank entry and, when
     * all is false, refreshes each group's package table by label from GROUPEPOSTES.
     */
    public void updateConfiguration(boolean all){
        DEVISE = settingData.get("deviseGC", "");
        String wifi_mode = settingData.get("WiFiModeGC", "0");
        WiFiIP = settingData.get("WiFiIPGC", "");
        WiFiMode = (wifi_mode != null && wifi_mode.equals("1")) ? true : false;
        if(WiFiMode){
            initHosted();
        }
        selectGroup.getSelectionModel().clearAndSelect(0);
        if(this.dataBase != null && !all){
            List<Map<String, String>> list_consoles = this.dataBase.select("GROUPEPOSTES");
            for(int k = 0; k < list_consoles.size(); k++){
                
                Map<String, String> current_ = list_consoles.get(k);
                JSONObject current_group_time = new JSONObject();
                JSONParser parset = new JSONParser();
                try {
                    current_group_time = (JSONObject) parset.parse(current_.get("listTimeGroupe"));
                } catch (Exception e) {}
                
                this.times_group_console.put(current_.get("labelGroupe"), current_group_time);
            }
        }
    }

    /**
     * Rebuilds the group choice, the group maps and the tab bar from GROUPEPOSTES; with offAll
     * true it also switches posts off and rebuilds the grid.
     */
    public void updateDisplayGroup(boolean offAll){
        DEVISE = settingData.get("deviseGC", "");
        this.selectGroup.getItems().clear();
        // The blank first entry is what clearAndSelect(0) and autoSelectGroup fall back to.
        this.selectGroup.getItems().add("");
        root_menu.getChildren().removeAll(root_menu.getChildren());
        this.items_console.clear();
        this.icons_items_console.clear();
        
        this.items_console.put("allconsole", "TOUT");
        icons_items_console.put("allconsole", "allconsole");
        if(this.dataBase != null){
            List<Map<String, String>> list_consoles = this.dataBase.select("GROUPEPOSTES");
            
            for(int k = 0; k < list_consoles.size(); k++){
                Map<String, String> current_ = list_consoles.get(k);
                this.items_console.put(current_.get("idGroupe"), current_.get("labelGroupe"));
                icons_items_console.put(current_.get("idGroupe"), current_.get("iconGroup"));
                this.selectGroup.getItems().add(current_.get("labelGroupe"));
                JSONObject current_group_time = new JSONObject();
                JSONParser parset = new JSONParser();
                try {
                    current_group_time = (JSONObject) parset.parse(current_.get("listTimeGroupe"));
                } catch (Exception e) {}
                
                // Package tables are keyed by label, the same key the group listener looks up.
                this.times_group_console.put(current_.get("labelGroupe"), current_group_time);
            }
        }
        int i = 0, count = items_console.size();
        consoles = new Button[count];
        // One tab per items_console entry in key order; the first tab starts highlighted.
        for(Entry<String, String> menu : this.items_console.entrySet()){
            consoles[i] = new Button(menu.getValue().toUpperCase());
            consoles[i].setMinHeight(50);
            consoles[i].setPadding(new Insets(5, 20, 5, 20));
            consoles[i].setBackground(null);
            consoles[i].setStyle("-fx-font-size : 16px");
            consoles[i].setCursor(Cursor.HAND);
            try {
                String icon_cc = this.icons_items_console.getOrDefault(menu.getKey(), "");
                if(!icon_cc.isEmpty()){
                    Image icon = new Image(getThisPath("/resources/media/icon-"+icon_cc+".png"));
                    ImageView iconView = new ImageView(icon);
                    iconView.setFitHeight(20);
                    iconView.setFitWidth(20);
                    consoles[i].setGraphic(iconView);
                }
            } catch (Exception e1) {}
            if(i==0){consoles[i].getStyleClass().add("active_console");}
            consoles[i].setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent action) {
                    
                    // Every tab loses the highlight before the clicked one gets it.
                    for(int i=0; i < consoles.length; i++){
                        consoles[i].getStyleClass().remove("active_console");
                    }
                    Button current = (Button) action.getSource();
                    current.getStyleClass().add("active_console");
                    // The button shows the label upper-cased: the group is taken from its entry.
                    try {
                        show_post(menu.getKey());
                        autoSelectGroup(menu.getValue());
                    } catch (Exception e) {}
                }
            });
            root_menu.getChildren().add(consoles[i]);
            ++i;
        }

        if(offAll){
            reset_list_poste(false);
        }
    }

    /**
     * A label not found, or found at the blank index 0, selects the blank entry; any other index,
     * such as 2, is selected, which fires the group listener and loads that group's packages.
     */
    public void autoSelectGroup(String title){
        int i = selectGroup.getItems().indexOf(title);
        i = (i > 0) ? i : 0;
        selectGroup.getSelectionModel().clearAndSelect(i);
    }

    /**
     * Builds a tab like those in updateDisplayGroup; its handler finds the group by looking the
     * button's upper-cased text up in items_console and ignores any exception from that.
     */
    public Button getConsoleTab(String id, String title){
        Button console = new Button(title.toUpperCase());
        console.setMinHeight(50);
        console.setPadding(new Insets(5, 20, 5, 20));
        console.setBackground(null);
        console.setStyle("-fx-font-size : 16px");
        console.setCursor(Cursor.HAND);
        try {
            String icon_cc = this.icons_items_console.getOrDefault(id, "");
            if(!icon_cc.isEmpty()){
                Image icon = new Image(getThisPath("/resources/media/icon-"+icon_cc+".png"));
                ImageView iconView = new ImageView(icon);
                iconView.setFitHeight(20);
                iconView.setFitWidth(20);
                console.setGraphic(iconView);
            }
        } catch (Exception e1) {}
      
        console.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent action) {
                
                for(int i=0; i < consoles.length; i++){
                    consoles[i].getStyleClass().remove("active_console");
                }
                Button current = (Button) action.getSource();
                current.getStyleClass().add("active_console");
                String txt = current.getText();
                try {
                    String curent_key = getKey(items_console, txt);
                    show_post(curent_key);
                } catch (Exception e) {}
            }
        });
        return console;
    }
    
    /**
     * Only the sign of the second argument matters: zero or less sends the off form of the code,
     * and callers pass seconds.
     */
    public void sendDataToArduino(int p, int minute){sendDataToArduino(p, minute, true);}
    public void sendDataToArduino(int p, int minute, boolean tr){
        String code = Componant.post_code(p);
        String statusText = "";
        // The same code is sent lower-cased to switch off and upper-cased to switch on.
        code = (minute<=0) ? code.toLowerCase() : code.toUpperCase();
        if(WiFiMode){
            boolean status = false;
            // In WiFi mode a missing socket triggers initHosted on each send; the status text
            // records which step was reached.
            if(this.clientSocket==null){
                System.out.println("SS");
                this.initHosted();
                System.out.println("EE");
            }
            if(this.clientSocket==null){
                statusText = "Socket failed !!!";
            }
            else{
                statusText = "Hosted OK";
                if(this.clientSocket.isConnect()){
                    statusText = "Data send failed !!!";
                    if(this.clientSocket.send(code)){
                        statusText = "Data send ok !!!";
                    }
                }
                else{
                    statusText = "SERVER FAILED !!!";
                }
            }
        }
        else{
            // The serial link is opened lazily on the first send and tried again on later sends
            // after a failure.
            if(this.Arduino==null){
                try{
                    this.Arduino = new Serial();
                }
                catch(Exception e){}
            }
            if(this.Arduino!=null && this.Arduino.isOpen() && code!=null){
                statusText += "Send to Arduino ["+code+"]";
                if(this.Arduino.send(code)){statusText = "DONE - "+statusText;}
                else{statusText = "FAILED - "+statusText;}
            }
            else{
                // A link that did not open is closed and dropped so the next call starts a new
                // one.
                if(this.Arduino!=null){
                    this.Arduino.close();
                }
                this.Arduino = null;
                statusText = "ERROR - "+statusText+" - failed initial arduino";
            }
        }
        // The log line shows only the last attempt.
        this.logBox.setText(statusText);
    }
}
