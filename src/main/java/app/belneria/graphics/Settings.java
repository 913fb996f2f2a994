/*
 * Builds and shows a modal window whose content depends on the action string given to Open: the
 * client or admin account list with action buttons, a two-tab view of best clients and promo
 * codes, a filtered history report with totals and PDF or Excel export, or an empty settings page.
 * Open builds the body for the action, then open_frame adds the title bar, owns the new stage to
 * the parent window and disables the parent's root until the stage is hidden. Each reload method
 * clears a TableView and rebuilds its columns and items from rows returned by dataBase.select.
 * Filter widgets call these methods again through listeners, and date pickers do so through
 * coupleInputDate's one-second delay. reloadList stores its rows in lineRapports, which both
 * exports read, so an export always reflects the most recent report load.
 */
package app.belneria.graphics;

import app.belneria.componant.Componant;
import app.belneria.componant.ExportExcel;
import app.belneria.componant.PreferencesApp;

import com.itextpdf.html2pdf.HtmlConverter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.Duration;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Holds the window geometry, the widgets built by Open and the state that listeners, inner
 * Runnables and the reload methods read and write, such as indexClient, staffArray, staffRow and
 * oldData.
 */
public class Settings {

	/**
	 * Screen key passed to Open, which open_frame reads again to choose between the export buttons
	 * and the filter bar and between a plain body and a ScrollPane.
	 */
	private String action;
	double popupX;
	double popupY;
	/**
	 * Width and Height are set once in the constructor and size the stage, the parent VBox and,
	 * through derived values, every table.
	 */
	double Width;
	double Height;
	/**
	 * Set only by the clients/admins branch of Open; reload_admin_list divides contentWidth among
	 * its columns, so a table rebuilt elsewhere sees whatever value was left here.
	 */
	double contentWidth;
	double contentHeight;
	/**
	 * Stays null unless Open recognises the action, and open_frame builds and shows nothing while
	 * it is null.
	 */
	String title = null;
	/**
	 * Currency suffix read from the "deviseGC" preference in the history branch and appended to
	 * every total shown on screen or exported.
	 */
	String devise = "";
	/**
	 * Filter bar built only by the history branch, where it is placed in pane_body_root rather
	 * than the title bar.
	 */
	FlowPane componant_top = null;
	/**
	 * If the caller passes a stage it is reused by open_frame; otherwise a new CustomStage is
	 * created and shown modally.
	 */
	Stage frame;
	/**
	 * Owner window whose scene root is disabled while this window is open.
	 */
	Stage frame_parent;
	public AddNewUser addNewUser;
	public Label title_frame = null;
	VBox parent = null;
	DatePicker start_date;
	DatePicker end_date;
	HBox top_frame  = new HBox();
	/**
	 * When checked, reloadList drops the date filters, applies the orderSaveLimit row cap and
	 * inserts one total row per day.
	 */
	CheckBox orderSave;
	/**
	 * Preset periods; its selected index is mapped to a date range by the listener set up in Open.
	 */
	ChoiceBox<String> predefini = null;
	ChoiceBox<String> client = null;
	ChoiceBox<String> typeAction = null;
	ChoiceBox<String> consoles = null;
	ChoiceBox<String> filterByAdmins = null;
	ChoiceBox<String> filterByPostes = null;
	Pane pane_body;
	VBox pane_body_root = new VBox();
	DB dataBase = null;
	/**
	 * Source of the logged-in admin, of the clientsOnPostes map used by clientIsActif and of
	 * updateList, called after client changes.
	 */
	Gestion gestion ;
	/**
	 * tableClients is reused for the client list, the admin list and the best-clients tab,
	 * depending on the action.
	 */
	TableView tableClients ,tablePromos,tableHistory;
	TabPane TabBons = new TabPane();
	/**
	 * Refers to this instance so anonymous handlers can hand it to AddNewUser and AddNewCodePromo
	 * and call the update methods.
	 */
	Settings context ;
	int counter = 0;
	/**
	 * staffRow is the row cursor shared with the Runnables that fill staffArray; indexClient is
	 * the table row last selected; typeAdmin 1 unlocks extra buttons, presets, filters and the
	 * export bar.
	 */
	int staffRow = 0,indexClient,typeAdmin = 0;
	/**
	 * Row 0 holds the column headers and rows 1..n hold one record each; the table receives only
	 * rows 1..n after row 0 is removed from the copy.
	 */
	String[][] staffArray;
	/**
	 * Parsed timesClient JSON: lspt while the client table is filled, times_user during a reset.
	 */
	JSONObject lspt,times_user;
	List<Map<String, String>> clients_list,admin_list,history_clients,list_consoles;
	/**
	 * oldData is the record targeted by delete, edit or reset; AdminConnect comes from
	 * gestion.getAdmin(); admins_list maps each admin pseudo to its id for the admin filter.
	 */
	Map<String,String> oldData = null,AdminConnect = null,admins_list = null;
	/**
	 * Three-cell summary grid (label, total time, total amount) that reloadList rewrites on each
	 * load.
	 */
	GridPane tblSummary = new GridPane();
	PreferencesApp preferences ;
	private Tab[] tabs = null;
	VBox[] tabContentParent ;
	/**
	 * Report rows of the last reloadList call, without the inserted day-total rows; null when that
	 * load returned no rows.
	 */
	LineRapport[] lineRapports;
	/**
	 * Index 0 means no limit and index n means n * 100 rows, for example index 3 gives LIMIT 300.
	 */
	ChoiceBox<String> orderSaveLimit;
	
	/**
	 * Sizes the window from the primary screen and reads the logged-in admin's type; a non-numeric
	 * "typeAdmin" value makes Integer.parseInt throw here.
	 */
	Settings(Stage frame_parent,Gestion gestion,Stage frame) {
		this.preferences = new PreferencesApp();
		this.frame = frame;
		this.frame_parent = frame_parent;
		Rectangle2D screen = Screen.getPrimary().getBounds();
		this.Width = screen.getWidth();
		this.Height = screen.getHeight();
		double old_W = this.Width;
		// On a 1920 x 1080 screen this gives Width 1440 and Height 864.
		this.Width = this.Width * 75 / 100;
		this.Height = (this.Height * 80 / 100); 
		// A screen narrower than about 933 pixels would give under 700, so the full width minus 20
		// is used instead; an 800-pixel screen gives 780.
		this.Width = this.Width < 700 ? old_W - 20 : this.Width;
		this.dataBase = new DB();
		this.gestion = gestion;
		this.context = this;
		// Without a Gestion, AdminConnect stays null and typeAdmin stays 0, the restricted mode.
		if(this.gestion != null) {
			this.AdminConnect =  this.gestion.getAdmin();
			this.typeAdmin = this.AdminConnect != null?Integer.parseInt(AdminConnect.getOrDefault("typeAdmin","0")):0;
		}
	}
	
	/**
	 * Builds the body for the requested action into pane_body and then calls open_frame, which
	 * shows the window; an unknown action leaves title null and nothing is shown.
	 */
	public void Open(String action) {
		this.action = action;
		this.parent = new VBox();
		this.pane_body = new Pane();
		Settings app_context = this.context;
		Button clients_btns[] ;
		// A missing stylesheet makes getResource return null; the resulting exception is swallowed
		// and the window opens unstyled.
		try { this.parent.getStylesheets().add(this.getClass().getResource("/resources/css/settings.css").toExternalForm()); }catch(Exception e1 ) {}
		switch (action) {
		case "clients":
		case "admins":
			this.title = "Gestion des comptes " +(action == "clients"?"clients":"administrateurs");
			VBox pane_client_root = new VBox();
        	this.contentWidth  = this.Width - 20;
        	this.contentHeight  = this.Height - 150;
        	// Each button gets 16% of the content width minus 10, for example 1420 gives 217.2
        	// pixels.
        	double w_tm = (this.contentWidth * 16 / 100) - 10;
        	Label title_form = new Label("Les clients : "); 
        	TextField input_pseudo = new TextField(); 
        	TextField input_secret = new TextField();
        	FlowPane new_client_root = new FlowPane(Orientation.HORIZONTAL,4,1);
        	// Clients get four buttons when typeAdmin is 1 and only "Nouveau" otherwise; admins
        	// always get three, so the reset button exists only in the first case.
        	String btn_titles [] = action == "clients"?this.typeAdmin == 1 ?new String[] {"Nouveau","Supprimer","Modifier","Remise à zéro"}:new String[] {"Nouveau"}:new String[] {"Nouveau","Supprimer","Modifier"};
        	clients_btns = new Button[btn_titles.length];
        	new_client_root.getChildren().add(title_form);
        	for (int i = 0; i < btn_titles.length; i++) {
        		clients_btns[i] = new Button(btn_titles[i]);
        		new_client_root.getChildren().add(clients_btns[i]);
        		clients_btns[i].setMinWidth(w_tm);clients_btns[i].setMaxWidth(w_tm);
        		clients_btns[i].getStyleClass().add("btn_client_list_"+i);
        		// The user data i + 1 is the switch key below, so the title order must stay New,
        		// Delete, Edit, Reset to match cases 1 to 4.
        		clients_btns[i].setUserData(i + 1);
        		clients_btns[i].setOnAction(new EventHandler<ActionEvent>() {
        			public void handle(ActionEvent event) {
        				Button current = (Button) event.getSource();
        				int ty = (int) current.getUserData();
        				// New and Delete disable every button but the first, so a fresh row
        				// selection is needed before another Delete, Edit or Reset.
        				if(ty <= 2) {for(int y = 1;y < clients_btns.length;y++) clients_btns[y].setDisable(true); }
    					if(action == "clients") {
    						Map<String, String> clientSelect = null;
    						// indexClient may point past the list after a reload; the exception is
    						// ignored and a null selection skips the active-client check.
    						try {clientSelect =  clients_list.get(indexClient);}catch (Exception e) {}
    						// Any button other than New is refused for a client that clientIsActif
    						// reports as present in clientsOnPostes.
    						if(ty > 1 && clientSelect != null && clientIsActif(clientSelect.getOrDefault("pseudoClient", null))) {
    							Componant.alert("Ce compte client est actif et aucune action n'est possible actuellement." ,"Fermer");
    							return;
    						}
    					}
    					
        				switch (ty) {
        				case 1:
        					addNewUser = new AddNewUser(frame,action == "clients"?"client":"admin","add",context);
        					break;
        				case 2:
        					oldData = null;
        					try {
        						// The same indexClient indexes clients_list or admin_list
        						// depending on the action, so both lists must keep the row order
        						// of the table.
        						oldData = action == "clients"?clients_list.get(indexClient):admin_list.get(indexClient);
        					}catch(Exception e) {oldData =null;}
        					if(oldData != null) {
        						// The Runnable given to Componant.confirm holds the deletion; the
        						// dialog text falls back to "client" or "admin" when the record
        						// has no pseudo.
        						Componant.confirm( "Souhaitez-vous vraiment supprimer le compte \""+oldData.getOrDefault(action == "clients"?"pseudoClient":"pseudoAdmin", action == "clients"?"client":"admin")+"\"?","Supprimer","Annuler",new Runnable() {
        							public void run() {
        								if(dataBase  != null) {
        									String idOld = oldData.getOrDefault("id","");
        									// A record without an id is not touched, so no query
        									// runs with an empty key.
        									if(!idOld.isEmpty()) {
        										Map<String, String> where = new HashMap<String, String>() {{put("id", idOld); }};
        										if(action == "clients") {
        											// Clients are removed from CLIENTS, then the table
        											// is rebuilt and updateListClient also calls
        											// gestion.updateList.
        											dataBase.query("delete", action == "clients"?"CLIENTS":"ADMINS", where);
        											reload_client_list(tableClients);
        											app_context.updateListClient();
        										}else {
        											// Admins are not deleted; statusAdmin becomes "0",
        											// and reload_admin_list selects only rows with
        											// statusAdmin not equal to "0", so the admin
        											// disappears from the list.
        											dataBase.query("update", "ADMINS", new HashMap<String, String>() {{put("statusAdmin","0");}}, where);
        											app_context.updateListAdmin();
        										}
        									}
        								}
        							}
        						}, null);
        					}
        					break;
        				case 3:
        					oldData = null;
        					try {oldData = action == "clients"?clients_list.get(indexClient):admin_list.get(indexClient);}catch(Exception e) {oldData =null;}
        					if(oldData != null) {
        						addNewUser = new AddNewUser(frame,action == "clients"?"client":"admin","edit",context,oldData);
        					}
        					break;
        				case 4 :
        					oldData = null;
        					try {oldData = clients_list.get(indexClient);}catch(Exception e){oldData = null;}
        					if(oldData != null && action == "clients") {
        						Componant.confirm( "Souhaitez-vous vraiment effectuer une remise à zéro ducompte compte \""+oldData.getOrDefault("pseudoClient", "client")+"\"?","Je Confirme","Annuler",new Runnable() {
        							public void run() {
        								if(dataBase  != null) {
        									String idOld = oldData.getOrDefault("id","");
        									if(!idOld.isEmpty()) {
        										JSONParser parset = new JSONParser();
        										times_user = null;
        										try {
        											
        											// A missing timesClient reads as "{}"; a parse error
        											// leaves times_user null and nothing is written.
        											times_user =  (JSONObject)  parset.parse(oldData.getOrDefault("timesClient","{}"));
        										}catch(ParseException e2) {}
        										
        										if(times_user != null) {
        											// Each key is kept and its value set to "0", so
        											// {"3":"120","5":"45"} becomes {"3":"0","5":"0"} and
        											// every group column shows zero after the reload.
        											times_user.keySet().forEach(key -> {times_user.put(key, "0");});
        											Map<String, String> _params   = new HashMap<String, String>() {{  put("timesClient", times_user.toJSONString()); }};
        											Map<String, String> _where    = new HashMap<String, String>() {{ put("id", idOld); }};
        											dataBase.query("update", "CLIENTS",_params, _where);
        											reload_client_list(tableClients);
        											app_context.updateListClient();
        										}
        									}
        								}
        							}
        						}, null);
        					}
        					break;

        				default:
        					break;
        				}
        			}
        		});
        		// Only "Nouveau" starts enabled; the others wait for the selection listener below.
        		if(i != 0 ) clients_btns[i].setDisable(true);
        		FlowPane.setMargin(clients_btns[i], new Insets(0,5,0,5));
        	}
        	title_form.setMinWidth(w_tm); input_pseudo.setPromptText("Pseudo"); input_secret.setPromptText("Mot de passe");
        	pane_client_root.setMinWidth(this.contentWidth);new_client_root.setMinWidth(this.contentWidth); new_client_root.setPadding(new Insets(10));
        	title_form.setStyle("-fx-font-size: 15;-fx-font-weight : bold;");
        	this.tableClients = new TableView<String>(); this.tableClients.setMinWidth(this.contentWidth); this.tableClients.setMaxWidth(this.contentWidth);this.tableClients.setMinHeight(this.contentHeight); this.tableClients.setMaxHeight(this.contentHeight); this.tableClients.setTranslateY(5); this.tableClients.setPlaceholder(new Label("Chargement en cours..."));
        	// Clients and admins share tableClients but use different loaders with different
        	// columns.
        	if(action == "clients") this.reload_client_list(this.tableClients);else this.reload_admin_list(this.tableClients);
        	this.tableClients.setId("table-rapport");
        	this.tableClients.getSelectionModel().getSelectedCells().addListener(new ListChangeListener() {
				@Override
				public void onChanged(Change change) {
					// Runs here, on the JavaFX thread, so the buttons and indexClient follow the selection.
					new Runnable() {
						TablePosition<?, ?> current = null;
						@Override
						public void run() {
							// The first selected cell's row becomes indexClient; with no cells the
							// exception is ignored, and the buttons are enabled either way.
							try {current =(TablePosition<?, ?>) change.getList().get(0); indexClient = current.getRow();}catch (Exception e) {}
							for(int y = 1;y < clients_btns.length;y++) clients_btns[y].setDisable(false);
						}
					}.run();
				    
				}
        	 });
        	new_client_root.setStyle("-fx-font-family : arial,sans-serif");
        	FlowPane.setMargin(title_form,new Insets(2,5,0,0));
        	pane_client_root.getChildren().addAll(new_client_root,this.tableClients);
        	this.pane_body.getChildren().add(pane_client_root);
			break;
		case "bons":
			// The tab pane takes the window size minus margins, and both tables are 160 pixels
			// shorter than it to leave room for the filter row.
			double Wt = this.Width - 20;
			double Ht = this.Height - 30;
			this.title = "Gestions des bons";
			// Index 0 is the best-clients tab and index 1 the promo tab; every per-tab array below
			// uses the same index.
			String titles[] = new String[] {"Meilleurs Clients","Codes Promo"};
			DatePicker[] start_date_ = new DatePicker[titles.length];
			DatePicker[] end_date_ = new DatePicker[titles.length];
			ChoiceBox<String>[] _consoles = new ChoiceBox[titles.length];
			ChoiceBox<String>[] _clients = new ChoiceBox[titles.length];
			HBox[] filters_top = new HBox[titles.length];
			Button addNewCodePromo = new Button("Ajouter un code");
			JSONObject console_list = new  JSONObject();
			List<Map<String, String>> clientAccounts = null;
			if(this.dataBase != null) {
				// Client and group rows are read once and used to fill the choice boxes of both
				// tabs.
				clientAccounts =this.dataBase.select("CLIENTS",null,"ORDER BY pseudoClient ASC");
				list_consoles = this.dataBase.select("GROUPEPOSTES");
			}
			this.tabs = new Tab[titles.length];
			tabContentParent = new VBox[titles.length];
			for(int i = 0;i < titles.length;i++) {
				this.tabContentParent[i] = new VBox();
				this.tabs[i] = new Tab(titles[i],this.tabContentParent[i]);
				this.tabs[i].setClosable(false);
				this.TabBons.getTabs().add(this.tabs[i]);
				start_date_[i] = new DatePicker();
				end_date_[i] = new DatePicker();
				LocalDate nw = LocalDate.now();
				// Each tab opens on the current calendar month, from its first to its last day.
				start_date_[i].setValue(nw.with(TemporalAdjusters.firstDayOfMonth()));
				end_date_[i].setValue(nw.with(TemporalAdjusters.lastDayOfMonth()));
				
				_clients[i] = new ChoiceBox<String>();
				// Index 0 is the "Tous les clients" entry, which reload_best_client treats as no
				// client filter.
				_clients[i].getItems().add("Tous les clients");
				if(clientAccounts != null && clientAccounts.size() > 0) {
					for(int y = 0;y < clientAccounts.size();y++) {
						Map<String, String> current = clientAccounts.get(y);
						if(current != null) {
							String mp = current.getOrDefault("pseudoClient", "");
							if(!mp.isEmpty()) _clients[i].getItems().add(mp);
						}
					}
				}
				_clients[i].getSelectionModel().select(0);
				
				_consoles[i] = new ChoiceBox<String>();
				if(list_consoles != null && list_consoles.size() > 0) {
					for(int y = 0;y < list_consoles.size();y++) {
						Map<String, String> current = list_consoles.get(y);
						if(current != null) {
							String mp = current.getOrDefault("labelGroupe", "");
							if(!mp.isEmpty()) {
								console_list.put(mp,current.getOrDefault("idGroupe", ""));
								_consoles[i].getItems().add(mp);
							}
						}
					}
				}
				// With no groups the box stays empty, its value is null and reload_best_client
				// then adds no console filter.
				_consoles[i].getSelectionModel().select(0);
				filters_top[i] = new HBox();
				filters_top[i].getChildren().addAll(start_date_[i],end_date_[i],_clients[i],_consoles[i]);
				HBox.setMargin(start_date_[i], new Insets(10,0,0,0)); 
				HBox.setMargin(end_date_[i], new Insets(10,0,0,5)); 
				HBox.setMargin(_clients[i], new Insets(10,0,0,5));
				HBox.setMargin(_consoles[i], new Insets(10,0,0,5));
				this.tabContentParent[i].getChildren().add(filters_top[i]);
			}
			addNewCodePromo.setMinWidth(100);addNewCodePromo.setMaxWidth(100);
			addNewCodePromo.setStyle("-fx-background-color:#43b594;" +
					"-fx-text-fill : #ffffff;" +
					"-fx-cursor : hand;");
			// Only the promo tab gets the add button, placed after its four filters.
			filters_top[1].getChildren().add(addNewCodePromo);
			HBox.setMargin(addNewCodePromo, new Insets(10,0,0,5));
			addNewCodePromo.addEventHandler(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event) {
					new AddNewCodePromo(frame,context);
				}
			});
			this.TabBons.setMinWidth(Wt);this.TabBons.setMaxWidth(Wt);this.TabBons.setMinHeight(Ht);this.TabBons.setMaxHeight(Ht);
			this.tableClients = new TableView<String>();
			this.tablePromos = new TableView<String>();
			this.tableClients.setMinWidth(Wt); this.tableClients.setMaxWidth(Wt);this.tableClients.setMinHeight(Ht-160); this.tableClients.setMaxHeight(Ht-160);
			this.tablePromos.setMinWidth(Wt); this.tablePromos.setMaxWidth(Wt);this.tablePromos.setMinHeight(Ht-160); this.tablePromos.setMaxHeight(Ht-160); this.tablePromos.setPlaceholder(new Label("Chargement en cours..."));
			this.tabContentParent[0].getChildren().add(this.tableClients);
			this.tabContentParent[1].getChildren().add(this.tablePromos);
			VBox.setMargin(this.tableClients, new Insets(10,0,5,0));
			VBox.setMargin(this.tablePromos, new Insets(10,0,5,0));
			this.pane_body.getChildren().add(this.TabBons);
			// First load of the best-clients tab: current month, no client filter and the first
			// group.
			this.reload_best_client(this.tableClients,start_date_[0].getValue(),end_date_[0].getValue(),"",_consoles[0].getValue());
			// Date changes reload after the one-second delay of coupleInputDate, reading the
			// current client and console.
			this.coupleInputDate(start_date_[0], end_date_[0],new Runnable() {
				@Override
				public void run() {
					reload_best_client(tableClients,start_date_[0].getValue(),end_date_[0].getValue(),_clients[0].getValue().toString(),_consoles[0].getValue());
				}
			});
			_clients[0].getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
				@Override
				public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
					// The client label is read by index, so "Tous les clients" at index 0 reaches
					// reload_best_client and is ignored there.
					reload_best_client(tableClients,start_date_[0].getValue(),end_date_[0].getValue(),_clients[0].getItems().get(_clients[0].getSelectionModel().getSelectedIndex()),_consoles[0].getValue());
				}
			});
			_consoles[0].getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
					reload_best_client(tableClients,start_date_[0].getValue(),end_date_[0].getValue(),_clients[0].getItems().get(_clients[0].getSelectionModel().getSelectedIndex()),newValue);
				}
			});
			
			break;
		case "history":
			// A preference absent from storage yields the "" default, and the next line turns a
			// null into "".
			this.devise = this.preferences.get("deviseGC","");
			this.devise = this.devise != null ? devise : "";
			this.title = "Rapports";
			Label title_periode = new Label("Période : "); 
			VBox list_rapport = new VBox();
			GridPane footerTable = new GridPane();
			this.orderSave = new CheckBox("Ordre de sauvegarde");
			this.orderSaveLimit = new ChoiceBox<String>();
			double w_t = this.Width - 20;
			double h_t = this.Height - 160;
			ColumnConstraints colleft = new ColumnConstraints();
			ColumnConstraints colright = new ColumnConstraints();
			ColumnConstraints colF1 = new ColumnConstraints();
			ColumnConstraints colF2 = new ColumnConstraints();
			ColumnConstraints colF3 = new ColumnConstraints();
			// The footer is split in two halves and the summary grid sits in the right one; the
			// grid itself uses 20/35/45 percent for label, time and amount.
			colleft.setPercentWidth(50); colright.setPercentWidth(50);
			colF1.setPercentWidth(20); colF2.setPercentWidth(35); colF3.setPercentWidth(45);
			tblSummary.getColumnConstraints().addAll(colF1,colF2,colF3);
			tblSummary.setId("tblSummary");tblSummary.setMaxWidth(305);tblSummary.setPadding(new Insets(2));
			footerTable.getColumnConstraints().addAll(colleft,colright);
			footerTable.setMinWidth(w_t ); footerTable.setMaxWidth(w_t);
			footerTable.setMinHeight(h_t); footerTable.setMaxHeight(h_t);
			tableHistory = new TableView<String>();
			this.tableHistory.setMinWidth(w_t); this.tableHistory.setMaxWidth(w_t);this.tableHistory.setMinHeight(h_t); this.tableHistory.setMaxHeight(h_t); this.tableHistory.setTranslateY(5);this.tableHistory.setPlaceholder(new Label("Chargement en cours..."));
			TableColumn<String, LineRapport> column  = new TableColumn<>("Dates & heure");
			TableColumn<String, LineRapport> column2 = new TableColumn<>("Clients");
			TableColumn<String, LineRapport> column3 = new TableColumn<>("Actions");
			TableColumn<String, LineRapport> column7 = new TableColumn<>("Durées");
			TableColumn<String, LineRapport> column4 = new TableColumn<>("Montants");
			TableColumn<String, LineRapport> column5 = new TableColumn<>("Groupes");
			TableColumn<String, LineRapport> column6 = new TableColumn<>("Postes");
			TableColumn<String, LineRapport> column1 = new TableColumn<>("Admin");
			TableColumn<String, LineRapport> column8 = new TableColumn<>("Promo");
			TableColumn<String, LineRapport> column9 = new TableColumn<>("Reduct.");
			footerTable.add(this.tblSummary,1 , 0);
			// The client column gets the rest of the width: w_t of 1420 gives 670, after 625
			// pixels of fixed minimums for the other nine columns.
			column.setMinWidth(115); column1.setMinWidth(80);column2.setMinWidth((w_t -750)); column3.setMinWidth(80); column4.setMinWidth(80); column7.setMinWidth(80); column5.setMinWidth(80); column6.setMinWidth(30); column8.setMinWidth(40); column9.setMinWidth(40);
			// PropertyValueFactory reads each value through a getter or property of LineRapport
			// named after these strings, so a renamed accessor leaves the column blank.
			column.setCellValueFactory(new PropertyValueFactory<>("date"));
			column1.setCellValueFactory(new PropertyValueFactory<>("admin"));
			column2.setCellValueFactory(new PropertyValueFactory<>("client"));
			column3.setCellValueFactory(new PropertyValueFactory<>("action")); 
			column4.setCellValueFactory(new PropertyValueFactory<>("price"));
			column5.setCellValueFactory(new PropertyValueFactory<>("console"));
			column6.setCellValueFactory(new PropertyValueFactory<>("post"));
			column7.setCellValueFactory(new PropertyValueFactory<>("duree"));
			column8.setCellValueFactory(new PropertyValueFactory<>("promo"));
			column9.setCellValueFactory(new PropertyValueFactory<>("reduction"));
			this.tableHistory.setId("table-rapport");
			this.tableHistory.getColumns().removeAll(this.tableHistory.getColumns());
			this.tableHistory.getColumns().addAll(column,column1,column2,column3,column7,column4,column5,column6,column8,column9);
			this.start_date = new DatePicker();
			this.end_date = new DatePicker();
			this.predefini = new ChoiceBox<String>();
			this.typeAction = new ChoiceBox<String>();
			this.client = new ChoiceBox<String>();
			this.filterByAdmins = new ChoiceBox<String>();
			this.filterByPostes = new ChoiceBox<String>();
			this.start_date.setValue(LocalDate.now());
			this.end_date.setValue(LocalDate.now());
			// The selected index 1 to 4 becomes the HType filter in reloadList, and index 0 means
			// all types.
			this.typeAction.getItems().addAll("Toutes les actions","Crédités","Allumés","Éteindres","Punitions");
			// Restricted admins get only "Aujourd'hui" at index 0, which the preset switch
			// ignores, and their date pickers are never added to the bar, so their period stays
			// today.
			if(this.typeAdmin == 1)
			this.predefini.getItems().addAll("Prédéfinie","Aujourd'hui","Hier","Cette semaine","Ce Mois","Cette Année");
			else this.predefini.getItems().addAll("Aujourd'hui");
			this.client.getItems().add("Tous les clients");
			if(this.dataBase != null) {
				// The labels are client pseudos, and reloadList sends the selected label as the
				// HClient filter.
				List<Map<String, String>> clientRows =this.dataBase.select("CLIENTS",null,"ORDER BY pseudoClient ASC");
				if(clientRows != null && clientRows.size() > 0) {
					for(int i = 0;i < clientRows.size();i++) {
						Map<String, String> current = clientRows.get(i);
						if(current != null) {
							String mp = current.getOrDefault("pseudoClient", "");
							if(!mp.isEmpty()) {
								this.client.getItems().add(mp);
							}
						}
					}
				}
			}
			this.filterByAdmins.getItems().add("Tous les admins");
			// With two admins sharing a pseudo, the later id in id order replaces the earlier one
			// in admins_list.
			List<Map<String, String>> admins =this.dataBase.select("ADMINS",null,"ORDER BY id ASC");
			this.admins_list = new HashMap<String, String>();
			if(admins.size() > 0) {
				for(int i = 0;i < admins.size();i++) {
					Map<String, String> current = admins.get(i);
					String c_pseudo = current.getOrDefault("pseudoAdmin", "");
					if(!c_pseudo.isEmpty()) {
						this.filterByAdmins.getItems().add(c_pseudo);
						this.admins_list.put(c_pseudo,current.getOrDefault("id", "0"));
					}
				}
			}
			this.start_date.setMaxWidth(123);this.end_date.setMaxWidth(123);this.predefini.setMaxWidth(100);this.client.setMaxWidth(115);this.filterByAdmins.setMaxWidth(110); this.typeAction.setMaxWidth(130); this.filterByPostes.setMaxWidth(110);
			// These selections happen before any listener is attached, so they do not start extra
			// loads; the single initial load is the explicit call further down.
			this.predefini.getSelectionModel().select(0);this.client.getSelectionModel().select(0);this.typeAction.getSelectionModel().select(0);this.filterByAdmins.getSelectionModel().select(0);
			this.client.getStyleClass().add("input_top_style"); this.predefini.getStyleClass().add("input_top_style"); this.typeAction.getStyleClass().add("input_top_style"); this.start_date.getStyleClass().add("input_top_style"); this.end_date.getStyleClass().add("input_top_style"); this.filterByAdmins.getStyleClass().add("input_top_style");this.filterByPostes.getStyleClass().add("input_top_style");
			this.start_date.setShowWeekNumbers(false); this.end_date.setShowWeekNumbers(false);
			title_periode.getStyleClass().add("componant_title_left");
			this.componant_top = new FlowPane(Orientation.HORIZONTAL,5,1); this.componant_top.setMinWidth(600);
			// orderSave is visible only for typeAdmin 1, and open_frame adds it to the title bar
			// only in that case too.
			this.orderSave.setVisible(false);
			if(this.typeAdmin == 1) { 
				this.orderSave.setVisible(true);
				this.componant_top.getChildren().addAll(this.typeAction,this.start_date,this.end_date,this.predefini,this.client,this.filterByAdmins,this.filterByPostes);
				FlowPane.setMargin(this.filterByAdmins, new Insets(8,0,0,5)); FlowPane.setMargin(this.start_date, new Insets(8,0,0,5));FlowPane.setMargin(this.end_date, new Insets(8,0,0,5));
				// Only full admins can pick an admin; reloadList restricts everyone else to their
				// own id.
				this.filterByAdmins.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
					@Override
					public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
						reloadList(tableHistory,start_date.getValue(),end_date.getValue());
					}
				});
			}else {
				this.componant_top.getChildren().addAll(this.typeAction,this.predefini,this.client,this.filterByPostes);
			}
			FlowPane.setMargin(title_periode, new Insets(6,0,0,0)); FlowPane.setMargin(this.typeAction, new Insets(8,0,0,0));FlowPane.setMargin(this.predefini, new Insets(8,0,0,5));FlowPane.setMargin(this.client, new Insets(8,0,0,5));FlowPane.setMargin(this.filterByPostes, new Insets(8,0,0,5));
			list_rapport.getChildren().addAll(this.tableHistory,footerTable);
			// Centers the 600-pixel footer: w_t of 1420 gives a left inset of 410, and 408 after
			// the 2-pixel adjustment.
			int ml = (int)((w_t/2) - 300);
			VBox.setMargin(footerTable, new Insets(5,2,0,(ml-2)));
			this.pane_body_root.getChildren().addAll(this.componant_top,list_rapport);
			this.pane_body.getChildren().add(this.pane_body_root);
			this.orderSaveLimit.setVisible(false);
			this.orderSaveLimit.getItems().add("Toutes les lignes");
			// Items are "Toutes les lignes" and then 100 to 1000 lines; index 1, 100 lines, is the
			// default.
			for(int z = 1;z <= 10;z++) this.orderSaveLimit.getItems().add((z * 100)+" lignes");
			this.orderSaveLimit.getSelectionModel().select(1);
			this.orderSaveLimit.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
				@Override
				public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
					reloadList(tableHistory,start_date.getValue(),end_date.getValue());
				}
			});
			this.orderSave.selectedProperty().addListener(new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
					// Save-order mode ignores dates in reloadList, so the date pickers and presets
					// are disabled while it is on.
					if(newValue == true) {
						start_date.setDisable(true);
						end_date.setDisable(true);
						predefini.setDisable(true);
						orderSaveLimit.setVisible(true);
					}else {
						start_date.setDisable(false);
						end_date.setDisable(false);
						predefini.setDisable(false);
						orderSaveLimit.setVisible(false);
					}
					reloadList(tableHistory,start_date.getValue(),end_date.getValue());
				}
			});

			this.coupleInputDate(this.start_date, this.end_date, new Runnable() {
				@Override
				public void run() {
					reloadList(tableHistory,start_date.getValue(),end_date.getValue());
				}
			});
			// Runs after every widget and its default selection exist, since reloadList reads all
			// of them.
			this.reloadList(this.tableHistory,this.start_date.getValue(),this.end_date.getValue());
			this.typeAction.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
				@Override
				public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
					reloadList(tableHistory,start_date.getValue(),end_date.getValue());
				}
			});
			this.predefini.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
				@Override
				public void changed(ObservableValue<? extends Number> observable, Number oldValue,Number newValue) {
					// Index 1 is today, 2 yesterday, 3 Monday to Sunday of the current week, 4 the
					// current month and 5 the current year; index 0 leaves the dates as they are.
					int index = (Integer) newValue;
					LocalDate d1 =  null,d2= null;
					LocalDate today = LocalDate.now();
					switch (index) {
					case (1):d1= d2=today;break;
					case (2):LocalDate yest = today.minus(1, ChronoUnit.DAYS); d1= d2=yest;break;
					case (3):d1= today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));d2= today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)); break;
					case (4):d1= today.with(TemporalAdjusters.firstDayOfMonth());d2= today.with(TemporalAdjusters.lastDayOfMonth());break;
					case (5):d1= today.with(TemporalAdjusters.firstDayOfYear());d2= today.with(TemporalAdjusters.lastDayOfYear());break;
					default:break;
					}
					// No reload here: setting the pickers fires coupleInputDate's listeners, which
					// reload after their one-second delay.
					if(d1 != null) start_date.setValue(d1);
					if(d2 != null) end_date.setValue(d2);
				}
			});
			this.client.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
				@Override
				public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
					reloadList(tableHistory,start_date.getValue(),end_date.getValue());
				}
			});
			this.filterByPostes.getItems().add("Tous les postes");
			this.filterByPostes.getSelectionModel().select(0);
			break;
		case "settings":
			// Only a title is set, so open_frame shows an empty body inside its ScrollPane.
			this.title = "Paramètres";
			break;
		default:
			break;
		}
		this.open_frame(); 
	}

	/**
	 * A client is active when its pseudo has a non-null entry in gestion.clientsOnPostes.
	 */
	public boolean clientIsActif(String  pseudo) {
		
		if(this.gestion.clientsOnPostes.getOrDefault(pseudo,null)!= null) return true;
		
		return false;
	}
	/**
	 * Assembles the title bar and body built by Open and shows them on the stage.
	 */
	public void open_frame() {
		if(this.title != null) {
			ScrollPane Body = new ScrollPane(); 
	        Body.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);  Body.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED); Body.setBackground(null);
	        // The ScrollPane holds the body only for actions not listed further down, which in
	        // Open is "settings".
	        Body.setMaxHeight(this.Height - 100);Body.setMinHeight(this.Height-150);
			this.parent.getStyleClass().add("parent");
			this.parent.setMinHeight(this.Height); this.parent.setMaxHeight(this.Height);this.parent.setMinWidth(this.Width); this.parent.setMaxWidth(this.Width);this.parent.setPadding(new Insets(10));
			this.title_frame = new Label(this.title);
			this.title_frame.getStyleClass().add("title_principale");
			this.title_frame.setPadding(new Insets(5,10,5,10));
			this.top_frame.setMinWidth(this.Width - 20);
			this.top_frame.getChildren().add(this.title_frame); 
			this.top_frame.getStyleClass().add("top_frame");
			// History gets the export bar, while other actions get componant_top when one was
			// built.
			if(this.action != "history") {
				if(this.componant_top != null) {
					this.top_frame.getChildren().add(this.componant_top);
					HBox.setMargin(this.componant_top, new Insets(0,0,0,(((this.Width - 20) * 5) /100)));
				}
			}else {
				Button pdfExport		 = new Button("Exporter PDF");
				Button excelExport		 = new Button("Exporter Excel");
				pdfExport.setPadding(new Insets(5,10,5,10));
				excelExport.setPadding(new Insets(5,10,5,10));
				pdfExport.getStyleClass().add("btn_export_pdf");
				excelExport.getStyleClass().add("btn_export_excel");
				// The export buttons and save-order controls are added only for typeAdmin 1; their
				// handlers are attached regardless but cannot be reached otherwise.
				if(this.typeAdmin == 1) {
					this.top_frame.getChildren().addAll(pdfExport,excelExport,this.orderSave,this.orderSaveLimit);
					HBox.setMargin(pdfExport, new Insets(5,0,0,50));
					HBox.setMargin(excelExport, new Insets(5,0,0,20));
					HBox.setMargin(this.orderSave, new Insets(8,0,0,20));
					HBox.setMargin(this.orderSaveLimit, new Insets(8,0,0,20));
				}
				pdfExport.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {
						try {
							exportRapportPdf();
						} catch (Exception e) {e.printStackTrace();}
					}
				});
				excelExport.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {
						try {
							exportRapportExcel();
						} catch (Exception e) {e.printStackTrace();}
					} 
				});
			}
			
						
			this.parent.getChildren().add(this.top_frame);
			if(this.action == "history" || this.action == "clients" || this.action == "admins" || this.action == "bons") {
				this.parent.getChildren().add(this.pane_body);
			}else {
				Body.setContent(this.pane_body); this.parent.getChildren().add(Body);
			}
			// The parent stays disabled until the onHidden handler set below re-enables it.
			this.frame_parent.getScene().getRoot().setDisable(true);
			// A reused stage only receives the new scene; it is not given an owner or a hide
			// handler, and it is not shown here.
			boolean is_old = this.frame != null;
			this.frame = is_old? this.frame: new CustomStage(this.title);
			this.frame.setScene(new Scene(this.parent,this.Width,this.Height));
			this.frame.setWidth(this.Width); this.frame.setHeight(this.Height);
			this.frame.getIcons().add(new Image(this.getClass().getResourceAsStream("/resources/media/icon.png")));
			if(!is_old) {
				this.frame.initOwner(this.frame_parent);this.frame.setOnHidden(new EventHandler(){public void handle(Event event) { frame_parent.getScene().getRoot().setDisable(false);}});
				this.frame.setResizable(false);
				// showAndWait blocks until this window is closed, so code after it runs only once
				// the window is gone.
				this.frame.showAndWait();
			}
			this.frame.centerOnScreen();
			
		}
	}
	
    // Keeps c1 <= c2 and runs the callback one second after the last date change
    public void coupleInputDate(DatePicker c1,DatePicker c2,Runnable callback) {
    	// A single Timeline serves both pickers; each change stops and replays it, so a burst of
    	// changes less than a second apart ends in one callback.
    	Timeline wait_do = new Timeline(new KeyFrame(Duration.seconds(1), new EventHandler() {
			@Override
			public void handle(Event event) {
				callback.run();
			}
		}));
    	
		c1.valueProperty().addListener(new ChangeListener<LocalDate>() {
			@Override
			public void changed(ObservableValue<? extends LocalDate> observable, LocalDate oldD, LocalDate newD) {
				Date dc = null,dc2 = null;
				wait_do.stop();
				// Both values are formatted at midnight and parsed to compare whole days; a null
				// picker value throws, leaving a date null and skipping the adjustment.
				try {dc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((newD.format(DateTimeFormatter.ofPattern("yyyy-MM-dd 00:00:00"))));} catch (Exception e) {}
				try {dc2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((c2.getValue().format(DateTimeFormatter.ofPattern("yyyy-MM-dd 00:00:00"))));} catch (Exception e) {}
				if(dc2 != null && dc!=null) {
			   		// An end earlier than the new start is moved to the start; this fires c2's
			   		// listener, which restarts the timer but still yields one callback.
			   		if (dc2.getTime()<dc.getTime()){c2.setValue(c1.getValue());}
				}
				wait_do.play();
			}
		});
		c2.valueProperty().addListener(new ChangeListener<LocalDate>() {
			@Override
			public void changed(ObservableValue<? extends LocalDate> observable, LocalDate oldD, LocalDate newD) {
				Date dc = null,dc2 = null;
				wait_do.stop();
				try {dc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((newD.format(DateTimeFormatter.ofPattern("yyyy-MM-dd 00:00:00"))));} catch (Exception e) {}
				try {dc2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((c1.getValue().format(DateTimeFormatter.ofPattern("yyyy-MM-dd 00:00:00"))));} catch (Exception e) {}
				if(dc2 != null && dc!=null) {
			   		// A start later than the new end is moved back to the end, the mirror of the
			   		// rule above.
			   		if (dc2.getTime()>dc.getTime()){c1.setValue(c2.getValue());}
				}
				wait_do.play();
			}
		});
    }
    /**
     * Rebuilds the report table and the summary from HISTORYS rows matching the current filters
     * and stores the rows in lineRapports for export.
     */
    public void reloadList(TableView<LineRapport> table,LocalDate start,LocalDate end) {
		Date date_start_time = null;Date date_end_time = null;
		double start_time = 0;double end_time = 0;
		long totalPrice  = 0,totalTime = 0;
		int type = this.typeAction != null? this.typeAction.getSelectionModel().getSelectedIndex():0;
		Label[]  textS = new Label[]{new Label("Total"),new Label("--:--"),new Label("--")};
		// Returns before any clearing when the admin has no id, so the table keeps its previous
		// contents.
		String currentAdminId = this.AdminConnect.getOrDefault("id", null);
		if(currentAdminId == null || currentAdminId.isEmpty()) return;
		Map<String, String> wheres;
		
		this.clearTableItem(table);
		this.tblSummary.getChildren().clear();
		this.tblSummary.add(textS[0],0,0);this.tblSummary.add(textS[1],1,0);this.tblSummary.add(textS[2],2,0);
		textS[0].setStyle("-fx-font-size : 16;-fx-border-width: 0;-fx-border-color: #fb0;-fx-font-family : \"FIFA Welcome\";");
		table.setPlaceholder(new Label("Chargement en cours..."));
		// Start is taken at 00:00:00 and end at 23:59:59 in the JVM time zone, so a one-day period
		// spans 86399 seconds.
		try {date_start_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(start.format(DateTimeFormatter.ofPattern("yyyy-MM-dd 00:00:00")));date_end_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end.format(DateTimeFormatter.ofPattern("yyyy-MM-dd 23:59:59")));} catch (Exception e1) {}
		if(date_start_time != null && date_end_time != null && this.dataBase != null ) {
			// Dates are compared as epoch seconds; HDate values are therefore expected in seconds.
			start_time  = date_start_time.getTime() / 1000;
			end_time  = date_end_time.getTime() / 1000;
			int clientIndex = client.getSelectionModel().getSelectedIndex();
			// Index 0 is "Tous les clients", which adds no client filter.
			String pseudoC = clientIndex > 0 ? this.client.getItems().get(clientIndex) : "";
			wheres = new HashMap<String, String>();
			if(!pseudoC.isEmpty()) wheres.put("HClient",pseudoC);
			// In save-order mode the period is ignored and only the row limit narrows the result.
			if(!this.orderSave.isSelected()) {
				wheres.put("HDate>=",""+(long)start_time);
				wheres.put("HDate<=",""+(long)end_time);
			}
			// typeAction indexes 1 to 4 pass through unchanged as HType values.
			if(type > 0 && type <= 4) wheres.put("HType",""+type);
			
			// Full admins see everyone or the admin chosen in the filter; any other admin is
			// limited to rows carrying their own id.
			if(this.typeAdmin == 1) {
				int adminSelected 		= this.filterByAdmins.getSelectionModel().getSelectedIndex();
				String adminFilter 		= this.filterByAdmins.getItems().get(adminSelected);
				if(adminSelected > 0 ) {
					String adminFilterId = this.admins_list.getOrDefault(adminFilter,null);
					if(adminFilterId != null) wheres.put("HAdmin=", adminFilterId);
				}
			}else wheres.put("HAdmin=", currentAdminId);
			
			// Newest rows come first by id, which the day grouping below depends on.
			String options = "order by id DESC";
			if(this.orderSave.isSelected()) {
				int indexOrder = this.orderSaveLimit.getSelectionModel().getSelectedIndex();
				if(indexOrder > 0) {
					options += " LIMIT "+(indexOrder * 100);
				}
			}
			List<Map<String, String>> rows =this.dataBase.select("HISTORYS",wheres,options);
			// Cleared before the query so an empty result also clears the data used by the
			// exports.
			this.lineRapports = null;
			if(rows != null && rows.size() > 0) {
				this.lineRapports = new LineRapport[rows.size()];
				
				String lastDate = null;
				int lastDateTotal = 0;
				for(int i = 0;i < rows.size();i++) {
					Map<String, String> current = rows.get(i);
					lineRapports[i] = new LineRapport(current);;
					// Totals count every row, but only these real rows and never the inserted day
					// totals.
					totalTime += lineRapports[i].minute;
					totalPrice += lineRapports[i].price_;
					if(current != null) {
						String dateText = new SimpleDateFormat("dd/MM/yyyy").format(lineRapports[i].date_);
						// In save order mode, a total row is inserted whenever the day changes
						if(this.orderSave.isSelected() && lastDate!= null && !lastDate.equals(dateText)) {
							LineRapport totalRow = new LineRapport(null);
							totalRow.setPrice(lastDateTotal+"");
							totalRow.setDuree("Total");
							table.getItems().add(totalRow);
							lastDateTotal = 0;
						}
						lastDateTotal += lineRapports[i].price_;
						table.getItems().add(lineRapports[i]);
						lastDate=dateText;
					}
				}
				// The last day listed gets its total row too
				if(this.orderSave.isSelected() && lastDate != null) {
					LineRapport totalRow = new LineRapport(null);
					totalRow.setPrice(lastDateTotal+"");
					totalRow.setDuree("Total");
					table.getItems().add(totalRow);
				}
				// Rows without a date are the day total rows
				table.setRowFactory( tv -> new TableRow<LineRapport>() {
			        @Override
			        protected void updateItem(LineRapport item, boolean empty) {
			            super.updateItem(item, empty);
			            if (item != null && item.getDate().equals("--")) {
			                setStyle("-fx-background-color: #baffba;");
			            } else {
			                setStyle("");
			            }
			        }
			    });
			}
		}
		// Durations are summed in minutes and converted to seconds for Componant.tmDisplay.
		textS[1].setText(Componant.tmDisplay((totalTime * 60),true));
		textS[2].setText(totalPrice+" "+this.devise);
		table.setPlaceholder(new Label("Aucun rapport trouvé"));
    }

	public void clearTableItem(TableView table) {
		table.getItems().clear();
	}
	
	/**
	 * Rebuilds tableClients as a three-column list of admins whose statusAdmin is not "0".
	 */
	public void reload_admin_list(TableView tableClients) {
		tableClients.getItems().removeAll();
		tableClients.getItems().clear();
		tableClients.getColumns().removeAll();
		tableClients.getColumns().clear();
		if(this.dataBase != null) {
			this.admin_list = this.dataBase.select("ADMINS",new HashMap<String, String>() {{ put("statusAdmin!=","0"); }});
			int staffColIndex = 3;
			// One header row plus one row per admin, three columns each.
			this.staffArray = new String[this.admin_list.size()+1][staffColIndex];
			this.staffArray[0][0] = "Nom"; this.staffArray[0][1] = "Pseudo"; this.staffArray[0][2] = "Groupe";
			// The rows are filled here, before the table is built from staffArray.
			new Runnable() {
				@Override
				public void run() {
					staffRow = 0;
					for(int k = 0;k < admin_list.size();k++) {
						staffRow++;
						Map<String, String> current_  = admin_list.get(k);
						// typeAdmin 1 is shown as "Administrateur" and any other number as
						// "Sous-admin"; a non-numeric value throws here.
						int typ = Integer.parseInt(current_.get("typeAdmin"));
						staffArray[staffRow][0] = String.valueOf(current_.get("nameAdmin"));
						staffArray[staffRow][1] = String.valueOf(current_.get("pseudoAdmin"));
						staffArray[staffRow][2] = typ == 1?"Administrateur":"Sous-admin";
					}
				}
			}.run();
			
			
			ObservableList<String[]> data = FXCollections.observableArrayList();

			data.addAll(Arrays.asList(staffArray));
			// Removes the header row from the table data while staffArray keeps it for the column
			// titles.
			data.remove(0);
	
			int sz = staffArray[0].length;
	
			for (int i = 0; i < staffArray[0].length; i++) {
				TableColumn tc = new TableColumn(staffArray[0][i]);
				final int colNo = i;
				tc.setSortable(false);
				tc.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<String[], String>, ObservableValue<String>>() {
					@Override
					public ObservableValue<String> call(TableColumn.CellDataFeatures<String[], String> p) {
						return new SimpleStringProperty((p.getValue()[colNo]));
					}
				});
				tc.setPrefWidth(90);
				// The name column gets at least 200 pixels and the others a third of contentWidth
				// each, for example 473.3 for 1420.
				if(i == 0) {
					tc.setMinWidth(200);
				}else {
					tc.setMinWidth(this.contentWidth/sz);
				}
				tableClients.getColumns().add(tc);
	
			}
			tableClients.setItems(data);
		}
	}
	
	/**
	 * Rebuilds a best-clients table of per-client totals of minutes and amounts over the period,
	 * optionally narrowed to one client or group label.
	 */
	public void reload_best_client(TableView table,LocalDate start,LocalDate end,String pseudoClient,String consoleClient) {
		table.getItems().removeAll();
		table.getItems().clear();
		table.getColumns().removeAll();
		table.getColumns().clear();
		table.setPlaceholder(new Label("Chargement en cours..."));
		TableColumn<String, TableBestClientLine> column  = new TableColumn<>("Pseudo");
		TableColumn<String, TableBestClientLine> column2 = new TableColumn<>("Minutes");
		TableColumn<String, TableBestClientLine> column3 = new TableColumn<>("Montant");
		TableColumn<String, TableBestClientLine> column4 = new TableColumn<>("Console");
		TableColumn<String, TableBestClientLine> column5 = new TableColumn<>("Action");
		double wT = table.getMinWidth();
		// Column widths are 30, 15, 15, 15 and 25 percent of the table's minimum width.
		column.setPrefWidth(wT * 0.30);	column2.setPrefWidth(wT * 0.15); column3.setPrefWidth(wT * 0.15); column4.setPrefWidth(wT * 0.15); column5.setPrefWidth(wT * 0.25);
		column.setCellValueFactory(new PropertyValueFactory<>("pseudo"));
		column2.setCellValueFactory(new PropertyValueFactory<>("minutes"));
		column3.setCellValueFactory(new PropertyValueFactory<>("montant"));
		column4.setCellValueFactory(new PropertyValueFactory<>("console"));
		column5.setCellValueFactory(new PropertyValueFactory<>("actions"));
		table.getColumns().addAll(column,column2,column3,column4,column5);
		Date date_start_time = null;Date date_end_time = null;
		try {date_start_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(start.format(DateTimeFormatter.ofPattern("yyyy-MM-dd 00:00:00")));date_end_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end.format(DateTimeFormatter.ofPattern("yyyy-MM-dd 23:59:59")));} catch (Exception e1) { e1.printStackTrace(); }
		// HType "1" matches typeAction index 1, "Crédités", so only credit entries are summed.
		Map<String, String> filters = new HashMap<String, String>();filters.put("HType","1");
		if(date_start_time != null && date_end_time != null && this.dataBase != null ) {
			long start_time  = date_start_time.getTime() / 1000;
			long end_time  = date_end_time.getTime() / 1000;
			filters.put("HDate>=",""+start_time);
			filters.put("HDate<=",""+end_time);
			// The "Tous les clients" label and empty values add no client filter.
			if(pseudoClient != null && !pseudoClient.isEmpty() && !pseudoClient.equals("Tous les clients")) filters.put("HClient",pseudoClient);
			if(consoleClient != null && !consoleClient.isEmpty()) filters.put("HConsole",consoleClient);
			this.history_clients = this.dataBase.select("HISTORYS",filters);
			Map<String, JSONObject> bestClients = new HashMap<String, JSONObject>();
			
			// Sums minutes and amounts per client
			for(int k = 0;k < this.history_clients.size();k++) {
				Map<String, String> current_ = this.history_clients.get(k);
				String cli = current_.get("HClient"),console= current_.get("HConsole"),minutes= current_.get("HDuree"),cost= current_.get("HPrice"),id = current_.get("id");
				JSONObject data = bestClients.getOrDefault(cli,new JSONObject());
				// Totals are kept as strings in the JSONObject and parsed back for each row: 30
				// minutes for 500 plus 45 for 750 give 75 and 1250. A non-numeric HDuree or HPrice
				// throws here.
				long minutesClient =  (Integer.valueOf((String) data.getOrDefault("times","0")) + Integer.valueOf(minutes)),costClient= (Integer.valueOf((String) data.getOrDefault("cost","0")) + Integer.valueOf(cost));
				// console and id keep the values of the last row read for that client.
				data.put("times",minutesClient+"");data.put("cost",costClient+""); data.put("pseudo",cli); data.put("console",console); data.put("id", id);
				bestClients.remove(cli); bestClients.put(cli, data);
			}
			// Rows come out in HashMap iteration order, not sorted by amount or minutes.
			for (Map.Entry<String, JSONObject> entry : bestClients.entrySet()) {
				TableBestClientLine cur = new TableBestClientLine(entry.getValue());
				table.getItems().add(cur);
			}
			if(this.history_clients.size() == 0) table.setPlaceholder(new Label("Aucun résultat trouvé"));
			return;
		}
		// Reached only when the dates could not be parsed or dataBase is null.
		table.setPlaceholder(new Label("Echec du chargement..."));
	}
	
	
	/**
	 * Rebuilds tableClients with a pseudo column, a password column and one balance column per
	 * group.
	 */
	public void reload_client_list(TableView tableClients) {
		tableClients.getItems().removeAll();
		tableClients.getItems().clear();
		tableClients.getColumns().removeAll();						
		tableClients.getColumns().clear();
		this.staffArray = null;
		int groupColumn = 0,staffColIndex = 0;
		
		if(this.dataBase != null) {
			this.clients_list =this.dataBase.select("CLIENTS",null,"ORDER BY pseudoClient ASC");
			List<Map<String, String>> list_consoles =this.dataBase.select("GROUPEPOSTES");
			// Two fixed columns plus one per group: three groups give five columns.
			groupColumn = 1;staffColIndex = list_consoles.size()+2;
			this.staffArray = new String[this.clients_list.size()+1][staffColIndex];
			this.staffArray[0][0] = "Clients";this.staffArray[0][1] = "Mot de passe";
			Map<String, String> current;
			// Maps each group id to its column index
			JSONObject user_groupe_console = new JSONObject();
			for(int k = 0;k < list_consoles.size();k++) {
				current = list_consoles.get(k);
				try {
					// groupColumn starts at 1, so the first group lands in column 2 after the two
					// fixed columns.
					groupColumn++;
					this.staffArray[0][groupColumn] =  current.get("labelGroupe");
					user_groupe_console.put(current.get("idGroupe"),groupColumn); 
				}catch (Exception e) {}
			}
			
			
			
			if(staffArray != null) {
				JSONParser parset = new JSONParser();
				// The rows are filled here, before the table is built from staffArray.
				new Runnable() {
					@Override
					public void run() {
						staffRow = 0;
						for(int k = 0;k < clients_list.size();k++) {
							staffRow++;
							Map<String, String> current_  = clients_list.get(k);
							staffArray[staffRow][0] = String.valueOf(current_.get("pseudoClient"));
							staffArray[staffRow][1] = String.valueOf(current_.get("passClient")); 
							lspt =  new JSONObject();
							try {
								// timesClient is keyed by group id; each group's value goes
								// through Componant.tmDisplay, and a missing key shows as zero.
								lspt =  (JSONObject)  parset.parse(current_.get("timesClient")); 
								user_groupe_console.keySet().forEach(key -> {
									int indx = Integer.parseInt(""+user_groupe_console.get(key));
									staffArray[staffRow][indx] = Componant.tmDisplay(Integer.parseInt(String.valueOf(lspt.getOrDefault(""+key, "0"))), true);
								});
							} catch (Exception e) { }
							
							
						}
					}
				}.run();
			}
			
			ObservableList<String[]> data = FXCollections.observableArrayList();
			data.addAll(Arrays.asList(staffArray));
			data.remove(0);
			
			for (int i = 0; i < staffArray[0].length; i++) {
				TableColumn tc = new TableColumn(staffArray[0][i]);
				final int colNo = i;
				tc.setSortable(false);
				tc.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<String[], String>, ObservableValue<String>>() {
					@Override
					public ObservableValue<String> call(TableColumn.CellDataFeatures<String[], String> p) {
						return new SimpleStringProperty((p.getValue()[colNo]));
					}
				});
				
				tableClients.getColumns().add(tc);
			}
			tableClients.setItems(data);
		}
	}
	
	/**
	 * Reloads only when a Gestion exists, after gestion.updateList has run.
	 */
	public void updateListClient() {
		if(this.gestion != null) {
			this.gestion.updateList();
			this.reload_client_list(this.tableClients);
		}
	}
	public void updateListAdmin() {
		this.reload_admin_list(this.tableClients); 
	}
	/**
	 * Formats seconds: 0 or less gives "0", 7 gives "07", 120 gives "02min:00", 3600 gives
	 * "1h:00:00" and 3725 gives "1h:02min:05".
	 */
	public String tmDisplay(int second) {
		String text = "0";
		if(second > 0) {text = "";
		int[] parts = new int[3];
			if(second < 60 ) {
				text += (second < 10?"0":"")+second;
			}else {
				// Splits into hours, remaining minutes and remaining seconds, for example 3725
				// becomes 1, 2 and 5.
				parts[0] = second/3600;
				parts[1] = (second - (parts[0] * 3600))/60;
				parts[2] = (second - (parts[0] * 3600) - (parts[1] * 60));
				text += (parts[0] > 0?parts[0]+"h:":"")+(parts[1] > 0?(parts[1]<10?"0":"")+""+parts[1]+"min:":"00:")+(parts[2] > 0?(parts[2]<10?"0":"")+""+parts[2]:"00");;
			}
		}
		return text;
	}
	
	/**
	 * True only when the path from Componant.getPathDbOrClose is non-empty and names an existing
	 * file that is readable, writable and executable.
	 */
	public static boolean check_config() {
		boolean ok = false;
		String path_db = Componant.getPathDbOrClose();
		if(path_db != null && !path_db.isEmpty()) {
			File file = new File(path_db);
			if(file != null && file.exists() && file.canWrite() && file.canExecute() && file.canRead()) {
				ok= true;
			}
		}
		return ok;
	}
	
	/**
	 * Writes lineRapports to a spreadsheet chosen by the user; cancelling the dialog does nothing.
	 */
	public void exportRapportExcel() throws Exception {
		FileChooser fileChooser = new FileChooser();
		File save = fileChooser.showSaveDialog(frame);
		if(save != null) {
			save = checkExtension(save, "xlsx");
			Stage wait =  Componant.wait_action(frame, "Veuillez patienter...");
			int totalTime = 0,totalPrice = 0;
			ExportExcel export = new ExportExcel();
			export.addColumns(new String[] {"Date & Heure","Action","Admins","Clients","Postes","Code Promo","Réductions","Montants","Durées"});
			// With no loaded rows only the header line is saved and no total line is written.
			if(this.lineRapports != null) {
				for(int i = 0;i < this.lineRapports.length;i++){
					
					LineRapport rapport = this.lineRapports[i];
					totalTime += rapport.minute;
					totalPrice +=  rapport.price_;
					export.writeLine(rapport.getExcelStringArrays());
				}
				// The total line puts "Total" under Réductions, the amount under Montants and the
				// formatted time under Durées.
				export.writeLine(new String[] {"","","","","","","Total",totalPrice+" "+devise,(Componant.tmDisplay(totalTime * 60,true))+""});
			}
			export.saveTo(save);
			wait.close();
		}
		
	}


	/**
	 * Fills an HTML template with the report rows and totals and converts it to the chosen PDF
	 * file.
	 */
	public void exportRapportPdf() throws Exception {
		FileChooser fileChooser = new FileChooser();
		File save = fileChooser.showSaveDialog(frame);
		if(save != null) {
			save = checkExtension(save, "pdf");
			// Read as a resource, which also works when the classes are in a jar.
			InputStream template =this.getClass().getResourceAsStream("/resources/html/pdf-export-base.html"); 
			StringBuilder contentBuilder = new StringBuilder();          
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(template, StandardCharsets.UTF_8));           
				String str; 
				while ((str = in.readLine()) != null) contentBuilder.append(str);                    
				in.close();
			} catch (Exception e) { e.printStackTrace(); Componant.alert("Le modèle du rapport PDF est illisible : le fichier n'a pas été créé.", "Fermer"); return;}     
			String html = contentBuilder.toString();   
			String rows = "";
			int totalTime = 0,totalPrice = 0;
			if(this.lineRapports != null) {
				for(int i = 0;i < this.lineRapports.length;i++){
					LineRapport rapport = this.lineRapports[i];
					rows +=  rapport.getTdString();
					totalTime += rapport.minute;
					totalPrice +=  rapport.price_;
				}
			}
			// The row string and totals are copied into final locals because the anonymous HashMap
			// initializer below can capture only final or effectively final variables.
			final String rowsCopy = rows + ("<tr><td class=\"center\"></td><td class=\"center\"></td><td class=\"center\"></td><td class=\"center\"></td><td class=\"center\"></td><td class=\"center\"></td><td class=\"center\">Total</td><td class=\"center\">" + totalPrice+" "+devise+"</td><td class=\"center\">"+(Componant.tmDisplay(totalTime * 60,true))+"</td></tr>");final int tPrice = totalPrice;final int tTime = totalTime;
			Map<String, String> params = new HashMap<String, String>() {{
				put("row",rowsCopy); put("total_amount",tPrice+" "+devise);put("total_time",(Componant.tmDisplay(tTime * 60,true))+"");
			}};    	
			// Each {{row}}, {{total_amount}} and {{total_time}} placeholder in the template is
			// replaced by its value.
			for (Map.Entry<String, String> entry : params.entrySet()) html = html.replace("{{" + entry.getKey() + "}}", entry.getValue());
			HtmlConverter.convertToPdf(html,new FileOutputStream(save));
		}
	}
	
	/**
	 * Appends the extension unless the part after the last dot matches it ignoring case: "rapport"
	 * gives "rapport.pdf", "rapport.PDF" is kept and "rapport.txt" gives "rapport.txt.pdf".
	 */
	public File checkExtension(File target,String extension) {
		String path  = target.getAbsolutePath();
		String ext = null;
		int index = path.lastIndexOf('.');
		if(index > 0){ ext = path.substring(index + 1).toLowerCase().trim();}
		if(ext == null || !ext.equals(extension)) {
			path +="."+extension;
		}
		return new File(path);
	}
}
