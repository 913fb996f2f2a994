/*
 * Runs a management screen that sells timed use of numbered posts to clients: it builds the JavaFX
 * scene, keeps each client's remaining seconds per console group, switches posts on and off, and
 * sends each switch as a short code over a serial link or a socket. Balances come from the CLIENTS
 * table into Clients, and groups with their posts come from GROUPEPOSTES into groupe,
 * consolesPostes and items_console. Each credit, post start, post stop or punishment is inserted
 * into HISTORYS. A timer started by the constructor calls updatePost once a second on the FX
 * thread; it counts running posts down, mirrors the seconds into Clients and periodically writes
 * them back through saveEtat. The scene stays disabled until enableContent, and setAdmin must run
 * before anything writes history, because addToHistory reads the admin id from adminAccount.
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
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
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

public class Gestion {
	
	public Scene racine;
	private double Width;
	private double Height;
	private double width_col_top;
	private Pane panel[];
	private Interface application;
	private Gestion context;
	private ScrollPane parent_postes ;
	/**
	 * Group id to the post positions listed for it in GROUPEPOSTES, rebuilt by setPostesGroupe.
	 */
	public Map<String,Integer[]> groupe;
	private Map<String,String> adminAccount = null;
	public String current_groupe = "allconsole";
	public String DEVISE = "";
	public String WiFiIP = "";
	public Pane poste[];
	public ChoiceBox<String> selectGroup;
	public ChoiceBox<String> selectTimes;
	public ComboBox<String> selectClient;
	/**
	 * Client pseudo to a JSON object mapping group id to remaining seconds; updatePost, addTimeTo
	 * and punitionTo change these objects in place, and saveEtat writes them back to CLIENTS.
	 */
	public TreeMap<String,JSONObject> Clients;
	/**
	 * Entry at index 1 of selectClient, after "--"; crediting it makes createTempoUser generate a
	 * new client, and displayClientConsoleTime never shows a balance for it.
	 */
	public String CLIENT_TEMPORAIRE = "Client temporaire";
	public String current_client = null;
	/**
	 * Holds the group label as shown in selectGroup, not the group id; getKey(items_console,
	 * label) turns it into the id.
	 */
	public String current_console_select = null;
	public String current_time_select_label = "";
	public String price_time_select = "";
	/**
	 * Group id to label, plus the "allconsole" to "TOUT" entry that only the top button strip
	 * uses.
	 */
	public Map<String,String> items_console;
	public Map<String,String> icons_items_console;
	/**
	 * Group label to a JSON object whose keys are duration labels and whose values are JSON array
	 * strings read as [minutes, price].
	 */
	public JSONObject times_group_console;
	/**
	 * Client pseudo to a map of post position to remaining seconds; a client is present only while
	 * a post runs for them, and the post click handler refuses a second post for a client already
	 * here.
	 */
	public Map<String,Map<Integer,Integer>> clientsOnPostes;
	
	StackPane[] image_post;
	Image post_image;

	/**
	 * Post position to group id; when two groups list the same position, the row read later wins.
	 */
	public Map<Integer,String> consolesPostes = new HashMap<Integer,String>();

    /**
     * Post position to the Post built for it by SectionPosteContent; updatePost, punitionTo and
     * addTimeTo look posts up here by position.
     */
    public Map<Integer,Post> allPostes = new HashMap<Integer,Post>();
    
    /**
     * Pseudos whose balances must be written and then passed to removeClientIfTemp; the list is
     * cleared only after saveEtat's batch update succeeds.
     */
    List<String> accountsToSave = new ArrayList<String>();
	
	private ClientTempo dataBase = null;
	
	public Label current_user_time = null;
	
	public Label input_c_time_minute = null;
	public Label input_price_time_minute = null;
	
	/**
	 * Shows the last transmission status instead of the name and version when arduinoDebug is
	 * true.
	 */
	public Label logBox = new Label(Strings.appName + " - " + Strings.version);
	
	/**
	 * Minutes of the chosen duration, 0 when none is chosen, which makes the Add button refuse to
	 * credit.
	 */
	public int current_time_select = 0;
	
	/**
	 * u is the column index while HeadContent builds its buttons; Z counts the posts
	 * SectionPosteContent places in the grid.
	 */
	public int u = 0;
	public int Z = 0;
	
	public int WiFiPort = 8201;
	
	public BorderPane root_parent;
	
	public Login login;
	public Settings setting;
	Marquee contact;
	
	MenuBar menuBar = new MenuBar();
	Label topTimeLabel;
	
	Label pseudoAdmin = new Label("Admin");
	
	Stage fenetre = null;
	
	// PORT SERIAL
	Serial Arduino = null;
	
	// CONSOLES
	Button[] consoles;
	HBox root_menu;
	
	// SETTING LEFT
	Button[] btnSetting;
	
	/**
	 * Countdown in updatePost ticks to the next saveEtat; it restarts at 10 after each save, and
	 * setting it to 1 makes the next decrement reach 0 and save.
	 */
	int SAVE_CLIENT_TIMES = 8;
	
	PreferencesApp settingData;
	
	/**
	 * Chooses ClientSocket (true) or Serial (false) in sendDataToArduino; read from the WiFiModeGC
	 * preference, where "1" means on.
	 */
	boolean WiFiMode = false;
	boolean statusHosted = false;
	
	boolean Linux = false;
	
	/**
	 * When true, sendDataToArduino shows its status text in logBox.
	 */
	boolean arduinoDebug = false;
	
	ClientSocket clientSocket = null;
	
	TextField editorClient;
	
	/**
	 * Set once checkDateCom has shown its dialog and scheduled closeApp, so both happen a single
	 * time.
	 */
	public boolean closeMessage = false;
	
	/**
	 * Reference instant for checkDateCom, moved forward on each call that finds a gap of 0 to 3
	 * seconds.
	 */
	long startTime = Componant.getCurrentTimes();
	AutoCompleteComboBoxListener selectClientAutoComplete;
	
	/**
	 * Order matters here: preferences and the link exist before any code is sent, updateList fills
	 * Clients before the combo box listeners are attached, and setPostesGroupe fills
	 * consolesPostes before createInterface lays out the post grid. context is assigned after
	 * createInterface; the handlers built there read it only when clicked.
	 */
	Gestion(Interface application,double Width,double Height) {
		try {
			settingData = new PreferencesApp();
		}catch (Exception e) {
			try {
				Log.addLine(e.getMessage());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		
		
		this.application = application;
		fenetre = application.parent;
		
		this.clientsOnPostes = new HashMap<String,Map<Integer,Integer>>();
		
		this.current_user_time = new Label("");
		
		this.root_parent =  new BorderPane();
		
		this.dataBase = new ClientTempo();
		
		this.times_group_console = new JSONObject();
		
		this.selectClient = new ComboBox<String>();
		
		this.selectGroup = new ChoiceBox<String>();
		this.selectTimes = new ChoiceBox<String>();
		this.input_c_time_minute = new Label("");
		this.input_price_time_minute = new Label("");

		String wifi_mode = settingData.get("WiFiModeGC","0");
		WiFiMode = (wifi_mode != null && wifi_mode.equals("1")) ? true : false;
		WiFiIP = settingData.get("WiFiIPGC","");
		
		// Only one link is opened at start: the socket in WiFi mode, otherwise the serial port,
		// which initPortSerial probes by sending "0".
		if(WiFiMode) {
			initHosted();
		}else {
			initPortSerial();
		}
		
		this.selectTimes.setDisable(true);
		this.selectGroup.setDisable(true);
		
		this.topTimeLabel = new Label("--/--/---- --h:--");
		
		// Closing is refused while any client has a running post: CanExit then asks whether to
		// switch everything off, and the event is consumed so the stage stays open. With no
		// running post the process exits at once with status 1.
		fenetre.setOnCloseRequest(new EventHandler<WindowEvent>() {
		    @Override
		    public void handle(WindowEvent we) {
		    	if(!CanExit()) {
		    		we.consume(); 
		    		application.parent.show();
		    	}else {
		    		System.exit(1);
		    	}
		       
		    }
		});
		
		this.groupe = new TreeMap<String,Integer[]>();
		
		
		updateList();
		
		this.selectClientAutoComplete = new AutoCompleteComboBoxListener<String>(this.selectClient);

		// Typing in the editable combo box selects the typed text, so a pseudo typed in full is
		// picked up by updateSelectGestion as if chosen from the list.
		this.selectClient.getEditor().textProperty().addListener(new ChangeListener<String>() {
			@Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				selectClient.getSelectionModel().select(newValue);
				updateSelectGestion();
            }
        });
		
		this.selectClient.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number current) {
            	updateSelectGestion();
            }
        });
		
		// The minutes, price and their labels are reset first, so an empty or unreadable entry
		// leaves them cleared; otherwise the entry is read as [minutes, price]. Example: an entry
		// "[30,500]" sets current_time_select to 30, price_time_select to "500" and shows "500"
		// followed by DEVISE.
		this.selectTimes.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number current) {
            	current_time_select = 0;
            	input_c_time_minute.setText("");
            	input_price_time_minute.setText("");
            	current_time_select_label = "";
				price_time_select = "";

                try {
                	String timeLabel = selectTimes.getItems().get((Integer)current);
    				JSONParser P=new JSONParser();
    				
    				// Nothing is read until a console is chosen, because times_group_console is
    				// keyed by the console label.
    				if(current_console_select != null) {
        				JSONObject group_times =  ((JSONObject) times_group_console.getOrDefault(current_console_select,null));
        				
        				if(group_times != null) {
            				JSONArray tms_select = null;
            				
            				try{
            				tms_select = (JSONArray) P.parse(group_times.getOrDefault(timeLabel,"")+"");
            				}catch (org.json.simple.parser.ParseException e) {
            				}
            				
            				if(tms_select != null) {
            					current_time_select_label = timeLabel;
                				current_time_select = Integer.parseInt(tms_select.get(0)+"");
                				price_time_select = tms_select.get(1)+"";
                				input_c_time_minute.setText(tms_select.get(0)+"");
                               	input_price_time_minute.setText(tms_select.get(1)+" "+DEVISE);
            				}
            				
        				}
    				}
    				
                }catch(Exception e){
                	
                }
            }
        });
		
		
		this.Width = Width;
		this.Height = Height;
		
		setApplication(application);
		
		setPostesGroupe();
		
		createInterface();
		context = this;
		
		// Shortly after start every post is forced off, which sends the off code for each position
		// whether or not it was on; forcing also skips the history rows.
		Componant.setTimeout(new Runnable(){
			@Override
			public void run() {
				Platform.runLater(() -> offAllPost(true));
			}
		},500);
		
		// First tick after 2000 ms, then one per second.
		circleTime(2000);
	
	}
	
	/**
	 * A negative index, an empty value or "--" disables the console and duration boxes and selects
	 * their first, empty item. The temporary-client entry only clears the balance label. A real
	 * client with a console chosen gets that client's balance shown for the console's group id.
	 */
	public void updateSelectGestion() {
		String groupLabel = "";
		int indexSelect = selectClient.getSelectionModel().getSelectedIndex();
		
		this.current_client = (indexSelect >= 0)? selectClient.getValue() : null;
		
    	if(this.current_client == null || this.current_client.isEmpty() || this.current_client.equals("--")) {
    		this.selectTimes.setDisable(true);
        	this.selectTimes.getSelectionModel().clearAndSelect(0);
        	
        	this.selectGroup.setDisable(true);
            this.selectGroup.getSelectionModel().clearAndSelect(0);
            
            this.current_time_select = 0;
            this.current_console_select = null;
            
    	}else {
        	this.selectGroup.setDisable(false);
        	if(this.current_client.equals(this.CLIENT_TEMPORAIRE)) {
        		this.displayClientConsoleTime("","");
        		return;
        	}
        	
        	// getSelectedItem is null when nothing is chosen; the exception is swallowed,
        	// groupLabel stays empty and no balance is shown.
        	try {
        		groupLabel = this.selectGroup.getSelectionModel().getSelectedItem().toString();
        	}catch(Exception E) {}
        	
        	if(!groupLabel.isEmpty() && !groupLabel.equals("--")) {
        		String groupId = getKey(this.items_console,groupLabel);
        	
				this.displayClientConsoleTime(this.current_client,groupId);
        	}
    	}
    	
    }
	
	/**
	 * Work is pushed from the java.util.Timer thread to the FX thread with Platform.runLater
	 * because updatePost and updateClock change scene nodes. start is the first delay in
	 * milliseconds; the 1000 ms period is the one second that updatePost subtracts per call.
	 * Errors are logged inside the runnable, so the timer keeps running.
	 */
	public void circleTime(int start) {
		Timer timer = new Timer();

		TimerTask task = new TimerTask() {
		  @Override
		  public void run() {
		    Platform.runLater(() ->{
		    	try {
		    		updatePost();
		    		updateClock(topTimeLabel);
		    	}catch(Exception e) {
		    		try {
						Log.addLine("Circle errors : "+e.getMessage());
					} catch (Exception e1) {}
		    	}
		    });
		  }
		};
		
		timer.schedule(task, start, 1000);
	}
	
	/**
	 * Expects calls at most about three seconds apart: the difference divided by 1000 must be 0 to
	 * 3. Example: a difference of 3999 gives 3 and just moves startTime; 5000 gives 5, and a
	 * negative difference also fails, which shows the error dialog once and schedules closeApp.
	 * After a failure startTime is no longer moved.
	 */
	public void checkDateCom () {
		long tmp = Componant.getCurrentTimes();
		long diff = (tmp - this.startTime)/1000;
		
		if(diff >= 0 && diff <= 3) {
			this.startTime = tmp;
		}else {
			if(!this.closeMessage) {
				JOptionPane.showMessageDialog(new JFrame(), Strings.checkDateCloseAppTimer,Strings.appName,JOptionPane.ERROR_MESSAGE);
				Componant.setTimeout(new Runnable(){
					@Override
					public void run() {
						closeApp();
					}
				},10000);
				this.closeMessage = true;
			}
		}
	}
	
	/**
	 * After the setTimeout delay, switches every post off with history rows and exits with status
	 * 0 from a new thread once the off sequence has finished. Called from checkDateCom, the exit
	 * comes after two 10000 delays plus the off sequence.
	 */
	public void closeApp() {
		Componant.setTimeout(new Runnable(){
			@Override
			public void run() {
				offAllPost(false, new Runnable() {
					@Override
					public void run() {
						new Thread() {
							@Override
							public void run() {
								new Thread() {
									@Override
									public void run() {
										System.exit(0);
									}
								}.start();	
							}
						}.start();
					}
				});
			}
		},10000);
	}
	
	/**
	 * Replaces clientSocket with a new one for WiFiIP and WiFiPort; sendDataToArduino checks
	 * isConnect before each send.
	 */
	public void initHosted() {
		clientSocket = new ClientSocket(WiFiIP, WiFiPort);
	}
	
	/**
	 * Opens the serial link and probes it.
	 */
	public void initPortSerial() {
		
		// The port is opened exclusively: the previous link lets it go first.
		if(Arduino != null) Arduino.close();
		try {
			Arduino = new Serial();
	    }catch (Exception e) {}
		
		// The link counts as ready only if a Serial object exists and sending "0" succeeds. Either
		// outcome is only logged; sendDataToArduino tries to open a new Serial whenever Arduino is
		// null.
		if(Arduino == null || Arduino != null && !Arduino.send("0")){
			try {
				Log.addLine("ERROR - Init Fail");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else {
			try {
				Log.addLine("SUCCESS - Init OK");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		
	}
	public void setLoginFrame(Login login){
		this.login = login;
	}
	
	/**
	 * Undoes the disabling done at the end of createInterface and by the logout button.
	 */
	public void enableContent(){
		this.root_parent.setDisable(false);
	}
	
	/**
	 * Builds the scene: head at the top, the client form on the left, and in the centre the
	 * console strip above a scrollable post grid.
	 */
	public void createInterface() {
		// One third of the window width, used as the clock label's minimum width.
		this.width_col_top = this.Width * 33.33 / 100;
		this.panel = new Pane[4];
		for (int i = 0; i < 4; i++) {
			switch (i) {
                case 0:
                	this.panel[i] = new Pane(HeadContent());
                	this.root_parent.setTop(this.panel[i]);
                	break;
                case 1:
                	this.panel[i] = new Pane(SectionLeftContent());
                	this.root_parent.setLeft(this.panel[i]);
                	break;
                case 2:
                	// The scroll pane must exist before SectionPosteContent runs, because that
                	// method sizes and styles parent_postes. SectionPosteContent is evaluated
                	// before SectionTopContent in this case.
                	parent_postes = new ScrollPane();
                	parent_postes.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
                	parent_postes.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
                	parent_postes.setBackground(null);
                	
                	VBox center = new VBox();
                    Pane post_li = new Pane(SectionPosteContent(groupe));
                    parent_postes.setContent(post_li);
                	
                    center.getChildren().addAll(SectionTopContent(),parent_postes);
                    
                	this.panel[i] = new Pane(center);
                    this.root_parent.setCenter(this.panel[i]);
                    break;
            }
        }
		
		this.root_parent.getStyleClass().add("back_style");
		// The whole scene starts disabled and stays so until enableContent.
		this.root_parent.setDisable(true);
		this.root_parent.getStyleClass().add("root");
		
		racine = new Scene(this.root_parent,Width,Height);
		try {
			// A missing stylesheet is ignored, and the scene keeps the default look.
			racine.getStylesheets().add(getClass().getResource("/resources/css/style.css").toExternalForm());
		}catch(Exception e) {
			
		}
		
	}
	
	
	/**
	 * Builds menuBar above a three-column grid with the logo, the clock and the action buttons.
	 * btns_s is a TreeMap, so buttons appear in key order "alloff", "history", "logout", and
	 * "alloff" only when Strings.isGC is true; reset_menu depends on this order.
	 */
	public VBox HeadContent() {
		Map<String,String> btns_s = new TreeMap<String,String>();
		
		if(Strings.isGC){
			btns_s.put("alloff","Éteindre tout");
		}
		btns_s.put("history","Rapports");
		btns_s.put("logout","Verrouiller");
		
		VBox root_to = new VBox();
		GridPane rootTop  = new GridPane();
		HBox rootTopCenter  = new HBox();
		
		GridPane btns_root = new GridPane();
		ColumnConstraints col = new ColumnConstraints();
		ColumnConstraints col1 = new ColumnConstraints();
		ColumnConstraints col2 = new ColumnConstraints();
		col.setPercentWidth(33.33);
		col1.setPercentWidth(33.33);
		col2.setPercentWidth(33.33);
		
		rootTop.getColumnConstraints().addAll(col,col1,col2);
		
		rootTop.setMinWidth(this.Width);
		rootTop.setMaxWidth(this.Width);
		
		try {
			// A logo that fails to load only prints a stack trace and leaves column 0 empty.
			Image img_logo = new Image(getThisPath("/resources/media/"+Strings.appLogo));
			ImageView logo = new ImageView(img_logo);
			logo.setFitHeight(Strings.logo_size[1]);
			logo.setFitWidth(Strings.logo_size[0]);
			logo.setTranslateX(20);
			rootTop.add(logo,0,0);
		}catch(Exception e) {e.printStackTrace();}
		
		topTimeLabel.setMinWidth(this.width_col_top);
		topTimeLabel.setAlignment(Pos.CENTER);
		topTimeLabel.getStyleClass().add("textTimeTop");
		
		rootTopCenter.getChildren().add(topTimeLabel);
		
		Pane topCenterPane = new Pane(rootTopCenter);
		
		int countBtns = btns_s.size();
		
		btnSetting = new Button[countBtns];
		
		this.u = 0;
		for (Map.Entry<String, String> page_menu : btns_s.entrySet()){
			
			btnSetting[this.u] = new Button();
			
			String pageKey = page_menu.getKey();
			String pageTitle = page_menu.getValue();
			
			try {
				Image icon = new Image(getThisPath("/resources/media/icon-"+pageKey.toLowerCase()+".png"));
				ImageView iconView = new ImageView(icon);
				iconView.setFitHeight(25);
				iconView.setFitWidth(25);
				btnSetting[this.u].setGraphic(iconView);
			}catch(Exception e) {}
			
			btnSetting[this.u].setBackground(null);
			btnSetting[this.u].getStyleClass().add("top_menu_item");
			btnSetting[this.u].setCursor(Cursor.HAND);
			btnSetting[this.u].setText(pageTitle);
			// The click handler switches on this key; it cannot use this.u, which has reached the
			// button count by the time any click happens.
			btnSetting[this.u].setUserData(pageKey);
			
			btns_root.add(btnSetting[this.u],this.u,0);
			
			// Add click listener
			btnSetting[this.u].addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler() {
				public void handle(Event event) {
					Button currentBtn = ((Button)event.getSource());
					String attr = (String)currentBtn.getUserData();
					switch(attr){
						case "alloff":
							// Asks first, then runs offAllPost, which writes a stop history row
							// for each running post.
							confirm("Souhaitez-vous vraiment éteindre tout les postes?","Éteindre tout","Annuler",new Runnable() {
								@Override
								public void run() {
									offAllPost();
								}
							},null);
							break;
						case "logout":
							
							// Logout clears the admin name and disables the scene, then shows a
							// new Login window modally; showAndWait blocks this handler until that
							// window closes.
							pseudoAdmin.setText("");
							
							root_parent.setDisable(true);
							
							login = new Login(fenetre);
							login.setGestion(context);
							login.frame.initOwner(frame);
							login.frame.initStyle(StageStyle.UNDECORATED);
							login.frame.showAndWait();
							break;
						case "history":
							// Reports open only while Licence.check_licence returns a positive
							// value.
							if(Licence.check_licence() > 0) {
					        	setting = new Settings(application.parent,context,null);
					        	setting.Open("history");
			        		}else{
			        			Componant.alert("Veuillez renouveler votre licence afin de pouvoir accéder à ce menu.","D'accord");
			        		}
							break;
					
					}
				}
			});
			
			this.u++;
		}
		
		StackPane btns_setting = new StackPane(btns_root);
		
		rootTop.add(topCenterPane,1,0);
		rootTop.add(btns_setting,2,0);
		
		rootTop.setStyle("-fx-background-color : #201c55");
		rootTop.setPadding(new Insets(10));
		
		this.menuBar.setBackground(null);
		this.menuBar.setStyle("-fx-background-color : #171345");
		
		this.menuBar.setPadding(new Insets(0,0,0,20));
		
		root_to.getChildren().addAll(this.menuBar,rootTop);
		
		return root_to;
	}
	protected Stage frame;
	
	/**
	 * Rebuilds menuBar for the admin type: type 1 gets four menus, any other type only
	 * "Application". Each title is a Label graphic whose click handler switches on its lower-cased
	 * text. Preferences are re-read so limiteRapportGC is current, and btnSetting must already
	 * exist, so HeadContent has to have run.
	 */
	public void reset_menu(int typeUser) {
		String menus[] = (typeUser == 1) ? new String[] {"Application","Configurations","Administration","Gestions de stock"} : new String[] {"Application"};
		Menu menu[] = new Menu[menus.length];
		Label titleMenu[] = new Label[menus.length];
		
		this.settingData = new PreferencesApp();
		String lmtR = settingData.get("limiteRapportGC",null);
		this.menuBar.getMenus().clear();
		
		for (int m = 0; m < menus.length; m++) {
			try {
				// Re-decodes the title bytes as UTF-8; the checked UnsupportedEncodingException
				// must be caught although every Java platform supports UTF-8.
				titleMenu[m] = new Label(new String(menus[m].getBytes(),"UTF-8"));
				menu[m] = new Menu("", titleMenu[m]);
				titleMenu[m].addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
					@Override
					public void handle(javafx.scene.input.MouseEvent event) {
						Label current = (Label)event.getSource();
						String slug = current.getText().toLowerCase();
						switch(slug) {
							case "application":
								
								break;
							case "configurations":
								// The Configurations window is built only inside the
								// CustomRunnable handed to AccesDenyAdminPassword together with
								// the current admin account.
								new AccesDenyAdminPassword(context.fenetre,getAdmin(),new CustomRunnable() {
									@Override
									public void run() {
										new Configurations(context,frame);
									}
								});
								break;
							case "Synchro":
								new AccesDenyAdminPassword(context.fenetre,getAdmin(),new CustomRunnable() {
									@Override
									public void run() {
									}
								});
								break;
	
							case "gestions des bons":
								new AccesDenyAdminPassword(context.fenetre,getAdmin(),new CustomRunnable() {
									@Override
									public void run() {
										setting = new Settings(application.parent,context,frame);
										setting.Open("bons");
									}
								});
								break;
							// Same pattern, opening Settings on its "admins" page.
							case "administration":
								new AccesDenyAdminPassword(context.fenetre,getAdmin(),new CustomRunnable() {
									@Override
									public void run() {
										setting = new Settings(application.parent,context,frame);
										setting.Open("admins");
									}
								});
								break;
							case "Gestions de stock":
								new AccesDenyAdminPassword(context.fenetre,getAdmin(),new CustomRunnable() {
									@Override
									public void run() {
									}
								});
								break;
						}
					}
				});
			}catch(UnsupportedEncodingException e) {}
			
	        this.menuBar.getMenus().add(menu[m]);
		}
		
		// The "Rapports" button (index 1 with isGC, else 0, see HeadContent) is hidden for
		// non-type-1 admins when limiteRapportGC is "1".
		if(lmtR != null && lmtR.equals("1") && typeUser != 1){
			btnSetting[Strings.isGC ? 1 : 0].setVisible(false);
		}else{
			btnSetting[Strings.isGC ? 1 : 0].setVisible(true);
		}
		
	}
	
	/**
	 * Called on every tick, so the minute shown changes within a second of the real one.
	 */
	public void updateClock(Label label) {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
		String date_hours = LocalDateTime.now().format(formatter); 
		label.setText(date_hours);
	}
	
	Button licence_btn = new Button("Nouvelle licence");
	Label textLicence  = new Label("License expirée");
	HBox root_licence = new HBox();
	
	/**
	 * A positive result is taken as seconds left and shown through displayerDelay. root_licence's
	 * id switches between "root_licence" and "root_licence_off" for styling, and the contact
	 * marquee scrolls only when the result is not positive. contact must exist, so
	 * SectionLeftContent calls this after creating it.
	 */
	public void checkLicence() {
    	long vls = 0;
        if((vls = Licence.check_licence()) > 0) {
        	this.textLicence.setText("Licence expire dans "+this.displayerDelay(vls));
        	this.licence_btn.setText("Renouveler");
        	this.root_licence.setId("root_licence");
        	
        	contact.stopAnimation();
        }else {
        	this.root_licence.setId("root_licence_off");
        	contact.startAnimation();
        }
    }
	
	/**
	 * Shows the licence message where needed and decides whether a post may be powered on.
	 */
	public boolean canPowerPost() {
    	long vls = Licence.check_licence();
        // 259200 is 3 × 86400 seconds. The alert shows for results from -259200 up to 0, with the
        // activation text for exactly 0.
        if(vls <= 0 && vls >= -259200) {
        	String message = "Votre licence a expiré il y a plus de 3 jours.\nVeuillez renouveler votre licence avant de continuer.";
        	if(vls == 0) {
        		message = "Veuillez activer votre licence avant de continuer.";
        	}
        	Componant.alert(message, "D'accord");
        }
        
        // The result is false for 0 and for anything at or below -259200, and true for every other
        // value.
        if(vls <= 0 && (vls == 0 || vls <= -259200)) {
        	return false;
        }else {
        	return true;
        }
    }
	
	/**
	 * Shows only the largest non-zero unit. Examples: 90000 gives days 1 and "1 jours"; 7300 gives
	 * heures 2 and "2 heures"; 150 gives minutes 2 and "2 minutes"; anything under 60 is raised to
	 * 1 minute.
	 */
	public String displayerDelay(long dc) {
    	String a = "";
    	// The (int) cast applies to dc before the division.
    	int days = (int)dc / 86400;
        int heures = (int)(dc - (days * 86400)) / 3600;
        int minutes = (int)(dc - (days * 86400) - (heures * 3600))/ 60;
        
        if(days > 0) {
        	a = days+" jours";
        }else if(heures > 0){
        	a = heures+" heure"+(heures > 0 ? "s" : "");
        }else{
        	minutes = (minutes > 0) ? minutes : 1;
        	a = minutes+" minute"+(minutes > 0 ? "s" : "");
        }
        
    	return a;
    }
	
	/**
	 * Builds the left column: licence box, admin box, tabs, the client form (client box with
	 * manage and punish buttons, console choice with current balance, duration with minutes and
	 * amount, Add button), the contact marquee and logBox. The form uses the shared fields, so the
	 * listeners attached in the constructor and in SectionTopContent drive it.
	 */
	public VBox SectionLeftContent() {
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
		
		contact = new Marquee("CONTACT FOURNISSEUR : "+Strings.appDistNumber, "-fx-text-fill:#fb0;-fx-font-size : 12;");
		
		FlowPane griTm  = new FlowPane(Orientation.HORIZONTAL,3,1);
		FlowPane console_root_parent  = new FlowPane(Orientation.HORIZONTAL,2,1);
		
		ImageView iconAdmin = new ImageView();
		ImageView iconLicence = new ImageView();
		Button see_admin_profil = new Button("Mon compte");
		
		VBox contentTabClientGestion = new VBox();
		VBox contentTabShop = new VBox();
		Tab tabClientGestion = new Tab("Salle",contentTabClientGestion);
		Tab tabShop = new Tab("Boutique",contentTabShop);
		
		tabClientGestion.setClosable(false);
		tabShop.setClosable(false);
		
		TabPane tabPane = new TabPane();
		tabPane.getTabs().add(tabClientGestion);
		tabPane.getTabs().add(tabShop);
		
		contact.setStyle("-fx-background-color: #000000;");
		contact.setPadding(new Insets(10));
		contact.setAlignment(Pos.CENTER);
		
		try {
			iconLicence.setImage(new Image(Componant.getThisPath("/resources/media/certificate.png")));
		}catch(Exception e) {}
		
		iconLicence.setFitHeight(40);
		iconLicence.setFitWidth(40);
		
		licence_content.getChildren().addAll(this.textLicence,this.licence_btn);
		
		this.root_licence.getChildren().addAll(iconLicence,licence_content);
		
		// checkLicence uses contact, created above.
		this.checkLicence();
		
		try {
			iconAdmin.setImage(new Image(Componant.getThisPath("/resources/media/icon-admin.png")));
		}catch(Exception e) {}
		
		iconAdmin.setFitHeight(40);
		iconAdmin.setFitWidth(40);
		
		admin_connect_data.getChildren().addAll(this.pseudoAdmin,see_admin_profil);
		
		root_current_user.getChildren().addAll(iconAdmin,admin_connect_data);
		root_current_user.setId("admin_connect");
		root_current_user.setMinWidth(250);
		
		HBox.setMargin(admin_connect_data,new Insets(0,5,0,15));
		
		see_admin_profil.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Only a positive admin id opens the edit window; a missing id counts as 0.
				int id = Integer.parseInt(context.getAdmin().getOrDefault("id","0"));
				if (id > 0){
					new AddNewUser(fenetre,"admin","edit",null,context.getAdmin());
				}
			}
		});
		
		this.licence_btn.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				new Licence(fenetre,context);
			}
		});
		
		root_left.setStyle("-fx-background-color : #ffffffc4");
		root_left.setTranslateX(5);
		root_left.setTranslateY(0);
		root_left.setMaxWidth(300);
		root_left.setMinWidth(300);
		root_left.setMaxHeight(Height - 130);
		root_left.setMinHeight(Height - 130);
		
		Label title = new Label("Gestion client");
		Label shop_title = new Label("Bientot disponible");
		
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
		
		this.current_user_time.getStyleClass().add("current_user_time");
		
		title.getStyleClass().add("gestion_title");
		shop_title.getStyleClass().add("gestion_title");
        Button addTime  = new Button("Ajouter");
        Button gerer_client  = new Button("Gérer");
        Button punition  = new Button("P");

        addTime.setMinHeight(30);
        addTime.setMinWidth(150);
        
        addTime.getStyleClass().add("btn_add_time");
        gerer_client.getStyleClass().addAll("gestion_client_btns","gestion_client_g_btn");
        punition.getStyleClass().addAll("gestion_client_btns","gestion_client_p_btn");
        
        addTime.getStyleClass().add("gestion_client_addTime");
        
        gerer_client.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				setting = new Settings(application.parent,context,null);
	        	setting.Open("clients");
			}
		});
        
        // Takes the punition minutes stored on the selected console's GROUPEPOSTES row and, after
        // confirmation, removes that many minutes' worth of seconds from the client's balance for
        // that group, logged as history type "4".
        punition.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				boolean c = true;
				int puni = 0;
				if(current_client  == null || current_client.isEmpty()){
					c = false;
					alert("Veuillez choisir le client concerné.", "D'accord");
				}
				
				if(c && (current_console_select == null || current_console_select.isEmpty())){
					c = false;
					alert("Veuillez choisir la console","D'accord");
				}
				
				if(c){
					String groupId = getKey(items_console,current_console_select);
					
					// When no row matches, or its punition is 0 or missing, the "not configured"
					// message is shown instead.
					List<Map<String,String>> findConsole = dataBase.select("GROUPEPOSTES",new HashMap<String,String>(){{ put("idGroupe",groupId);}});
					
					if(findConsole.size() > 0){
						puni = Integer.parseInt(findConsole.get(0).getOrDefault("punition","0"));
					}
					
					if(puni > 0){
						int puni_ = puni;
						
						Componant.confirm("Souhaitez-vous vraiment punir le compte \""+current_client+"\" ("+current_console_select+") de "+puni+"min ?","Je confirme","Annuler",new Runnable() {
							@Override
							public void run() {
								// punitionTo works in seconds and clamps the amount to the
								// balance, while the history row records the full requested
								// seconds.
								if(punitionTo(current_client,groupId,puni_*60)) {
									addToHistory("4",
										current_client,
										current_console_select,
										"",
										puni_*60+"",
										"");
								}
							}
						},null);
					}else{
						Componant.alert("La punition n'est pas configurer pour les consoles \""+current_console_select+"\"","Fermer");
					}
				}
				
				
			}
		});
        
        // Checks stop at the first failure: computer date, then client, console and duration.
        // After confirmation the history row is written first, and time is credited only if that
        // insert succeeded.
        addTime.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				boolean c =  true;
				
				if(!Componant.checkComputerDate()) {
					c =  false;
					alert(Strings.checkDate, "D'accord");
				}
				
				if(c && (current_client  == null || current_client.isEmpty())){
					c = false;
					alert("Veuillez choisir un client","D'accord");
				}
				
				if(c && (current_console_select == null || current_console_select.isEmpty())){
					c = false;
					alert("Veuillez choisir la console","D'accord");
				}
				
				if(c && current_time_select <= 0){
					c = false;
					alert("Veuillez choisir le temps","D'accord");
				}
				
				if(c){
					Componant.confirm("Souhaitez-vous vraiment crédité le compte "+current_client+"?","Crédité","Annuler",new Runnable() {
						@Override
						public void run() {
							String groupId = getKey(items_console,current_console_select);

							// Price and minutes are read before createTempoUser and addTimeTo,
							// since addTimeTo resets current_time_select.
							String price = price_time_select;
							int minutes = current_time_select;

							// For the temporary entry a new client row is created and
							// current_client becomes the generated pseudo, so the history row and
							// the credit both go to it.
							current_client = (current_client.equals(CLIENT_TEMPORAIRE)) ? createTempoUser() : current_client;
							
							if(Clients.getOrDefault(current_client,null) != null) {
								
								// The label is kept because reloadSelectClient empties the client
								// list, which through updateSelectGestion can reset selectGroup
								// and clear current_console_select; autoSelectGroup restores the
								// console from this copy.
								String console_name = current_console_select;
								boolean addHisto = addToHistory("1",
									current_client,
									current_console_select,
									"",
									minutes+"",
									price);
								
								// current_time_select * 60 is evaluated before addTimeTo resets
								// the field, so a 30-minute choice credits 1800 seconds.
								if(addHisto && addTimeTo(current_client,groupId,current_time_select*60)) {
									reloadSelectClient(current_client);
									autoSelectGroup(console_name);
								}else{
									Componant.alert("Nous avons rencontré un problème lors de l'exécution de votre action.\n Veuillez redémarrer le logiciel et reéssayer svp.", "D'accord");
								}
							}
						}
					},null);
				}
				
			}
		});
        
        input_c_time_minute.getStyleClass().add("input_c_time_minute");
        input_c_time_minute.setMinWidth(80);
        input_c_time_minute.setMinHeight(30);
        input_c_time_minute.setAlignment(Pos.CENTER);
        
        input_time_minute_title.getStyleClass().add("gestion_input_title");
        
        input_time_minute.getChildren().addAll(input_time_minute_title,this.input_c_time_minute);
        
        VBox.setMargin(input_time_minute_title,new Insets(0,0,0,10));
        VBox.setMargin(this.input_c_time_minute,new Insets(0,0,0,10));
        
        this.input_price_time_minute.getStyleClass().add("input_c_time_minute");
        this.input_price_time_minute.setMinWidth(80);
        this.input_price_time_minute.setMinHeight(30);
        this.input_price_time_minute.setAlignment(Pos.CENTER);
        
        input_time_price_title.getStyleClass().add("gestion_input_title");
        
        input_price_time_root.getChildren().addAll(input_time_price_title,this.input_price_time_minute);
        
        VBox.setMargin(input_time_price_title,new Insets(0,0,0,10));
        VBox.setMargin(this.input_price_time_minute,new Insets(0,0,0,10));
        
        tmB.getChildren().addAll(input_time_title,this.selectTimes);
        
        
        griTm.getChildren().addAll(tmB,input_time_minute,input_price_time_root);
        
        this.selectClient.getStyleClass().add("inputGestion");
        this.selectClient.setMinWidth(180);
        
        this.selectGroup.getStyleClass().add("inputGestion");
        this.selectGroup.setMinWidth(150);
        
        this.selectTimes.getStyleClass().add("inputGestion");
        this.selectTimes.setMinWidth(80);
        this.selectTimes.setMaxWidth(80);
        
        this.current_user_time.setMinWidth(100);
        this.current_user_time.setAlignment(Pos.CENTER);
        
        HBox.setMargin(this.current_user_time,new Insets(0,0,0,10));
        
        account_times_root.getChildren().addAll(this.current_user_time);
        
        acount_minute_root.getChildren().addAll(account_times_root);
        
        console_root.getChildren().addAll(input_group_title,this.selectGroup);
        
        client_champ_line.getChildren().addAll(this.selectClient,gerer_client,punition);
        
        console_root_parent.setPadding(new Insets(10,0,10,0));
        console_root_parent.getChildren().addAll(console_root,acount_minute_root);
        
        logBox.setAlignment(Pos.CENTER_RIGHT);
        
        form.getChildren().addAll(input_client_title,client_champ_line,console_root_parent,griTm,addTime);
        
        VBox.setMargin(input_client_title,new Insets(5,0,0,0));
        VBox.setMargin(addTime,new Insets(5,0,0,0));
        
        form.setPadding(new Insets(0,10,10,10));
        form.setSpacing(5.0);
        
        contentTabClientGestion.getChildren().addAll(title,form);
        contentTabClientGestion.setPadding(new Insets(10,0,0,0));
        VBox.setMargin(title,new Insets(0,25,0,25));
        
        contentTabShop.getChildren().addAll(shop_title);
        contentTabShop.setPadding(new Insets(10,0,0,0));
        VBox.setMargin(shop_title,new Insets(0,25,0,25));
        
		root_left.getChildren().addAll(root_licence,root_current_user,tabPane,contentTabClientGestion,contentTabShop,contact,logBox);

		VBox.setMargin(root_current_user,new Insets(0,25,10,25));
		VBox.setMargin(root_licence,new Insets(10,25,0,25));
		VBox.setMargin(contact,new Insets(15,5,0,5));
		VBox.setMargin(logBox,new Insets(15,5,0,5));
        return root_left;
	} 
	
	/**
	 * Builds the console strip above the post grid and attaches the selectGroup listener.
	 * items_console and icons_items_console are created here, before updateDisplayGroup fills
	 * them, so this must run before anything reads those maps.
	 */
	public HBox SectionTopContent() {
		this.root_menu = new HBox();
		
		this.items_console = new TreeMap<String,String>();
		this.icons_items_console = new TreeMap<String,String>();
		
		this.updateDisplayGroup(false);
		
		
		this.selectGroup.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number current) {
                // Each console change rebuilds the duration list with an empty first item and
                // clears the console, duration and balance label, so a console without time
                // entries leaves current_console_select null.
                selectTimes.getItems().clear();
            	selectTimes.getItems().add("");
            	
            	current_console_select = null;
            	current_time_select = 0;
            	
            	current_user_time.setText("");
            	
                try {
                	String consol = selectGroup.getItems().get((Integer)current);
                	JSONObject consol_tms =  ((JSONObject) times_group_console.getOrDefault(consol,null));
                	if(consol_tms != null) {
                		// Sorted by each entry's minutes, so durations run from short to long; two
                		// entries with equal minutes share one key and only the last one read is
                		// listed. An unparsable entry leaves an empty array whose get(0) throws,
                		// ending the rebuild with a printed stack trace.
                		TreeMap<Integer,String> timesOrder = new TreeMap<Integer,String>();
                        JSONParser jsonparse = new JSONParser();
                		consol_tms.keySet().forEach(key -> {
                			JSONArray tp = new JSONArray();
                			try {
								tp= (JSONArray)jsonparse.parse((String)consol_tms.getOrDefault(key,"[]"));
							} catch (ParseException e1) {
								e1.printStackTrace();
							}
                			timesOrder.put(Integer.parseInt(tp.get(0)+""), (String)key);
                        });  
                		
                		for(Map.Entry<Integer,String> entry : timesOrder.entrySet()){
                			String value = entry.getValue();
                			selectTimes.getItems().add(value);
                		}
                		current_console_select = consol;
                		if(current_client != null && !current_client.isEmpty()){
                			String groupId = getKey(items_console,current_console_select);
                    		displayClientConsoleTime(current_client,groupId);
                		}
                	}
                	
                	// Durations can be chosen only with both a console and a client; the empty
                	// first item disables them.
                	if(!consol.isEmpty() && current_client != null && !current_client.isEmpty()){
                		selectTimes.setDisable(false);
                	}else{
                		selectTimes.setDisable(true);
                	}
                	
                }catch(Exception e){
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
		
		return this.root_menu;
		
	}
	
	/**
	 * Reloads the group and post maps from the database, then replaces the scroll pane content
	 * with a freshly built grid.
	 */
	public void after_reset_list_poste() {
		this.setPostesGroupe();
		Pane post_li = new Pane(SectionPosteContent(groupe));
        this.parent_postes.setContent(post_li);
	}
	
	/**
	 * Creates one Post for each position in consolesPostes that is positive and has a group,
	 * registers it in allPostes by position and adds its pane to a FlowPane.
	 */
	public FlowPane SectionPosteContent(Map<String,Integer[]> groupes) {
		
	  // The vertical gap grows with the post count: 25 posts give R 2 and a gap of 3.
	  int R = this.consolesPostes.size()/10;
	     
      int post_total = this.consolesPostes.size();
      Z = 0;

      FlowPane root = new FlowPane(Orientation.HORIZONTAL,10,R+1);

      image_post = new StackPane[post_total];
      post_image = null;

      root.setMinWidth(this.Width-320);
      this.parent_postes.setMaxWidth(this.Width-320);

      this.parent_postes.setMaxHeight(this.Height-180);
      this.parent_postes.setMinHeight(this.Height-180);
      
      this.parent_postes.setTranslateX(10);
      this.parent_postes.setTranslateY(0);

      root.setBackground(null);
      this.parent_postes.setBackground(null);
      this.parent_postes.getStyleClass().add("parent_post");
      root.setPadding(new Insets(5));
      
      try {
	      post_image = new Image(getThisPath("/resources/media/post.png"));
      }catch(Exception e) {}
      
      for(Integer postPosition : this.consolesPostes.keySet()) {
    	 	String groupId = this.consolesPostes.getOrDefault(postPosition,null);
    	 	
    	 	if(groupId != null && postPosition > 0) {
	    	 	Post poste = new Post(postPosition,post_image);
	    	 	poste.setGroup(groupId);
	    	 	// Pressing an off post powers it for the selected client with that client's whole
	    	 	// balance for the post's group; pressing an on post switches it off after
	    	 	// confirmation. The position comes from the pane's user data.
	    	 	poste.getPost().addEventHandler(MouseEvent.MOUSE_PRESSED,new EventHandler<MouseEvent>() {
		    	 	@Override
					public void handle(MouseEvent action) {
			    	 	Pane post = ((Pane)action.getSource());
			    	 	int index = (int)post.getUserData();
			    	 	
						// Positions of 0 or below only log the click.
						if(index > 0) {
				    	 	Post currentPost = allPostes.getOrDefault(index,null);
				    	 	int seconds_client = 0;
				    	 	if(currentPost == null) return;
				    	 	
			    	  	if(!currentPost.isOn()) {
			    	  	
			    	  		if(current_client != null && !current_client.equals("--") && !current_client.isEmpty()) {
	    	 	
				    	  		try {
									JSONObject account_client = Clients.getOrDefault(current_client,null);
									if(account_client != null) {
										// The client's balance in seconds for the post's group; 0
										// when the group key is absent.
										seconds_client = Integer.parseInt(account_client.getOrDefault(currentPost.getGroup(),0)+"");
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
				    	 	
				    	  		Map<Integer,Integer> clientPosts = clientsOnPostes.getOrDefault(current_client,null);
				    	  		
								// One running post per client: a client already in clientsOnPostes
								// is refused even for a post of another group.
								if(clientPosts != null) {
									alert("Ce client utilise déjà son compte sur un autre poste","D'accord");
									return;
								}
							
				    	  		if(seconds_client > 0) {
				    	  			
				    	  			// the licence is only enforced from this Unix timestamp onwards
				    	  			long limitCheckCanOpen = 1772236800;
				    	  			long nowTime = System.currentTimeMillis()/1000;
				    	  			
				    	  			if(nowTime >= limitCheckCanOpen && !canPowerPost()) {
				    	  				return;	
				    	  			}
				    	  			
				    	  			if(clientPosts == null) {
				    	  				clientPosts = new HashMap<Integer,Integer>();
				    	  			}
				    	  			
				    	  			// The post starts with the full balance; updatePost then
				    	  			// writes the remaining seconds back into the client's JSON
				    	  			// each tick.
				    	  			currentPost.power(seconds_client);
				    	  			currentPost.setClient(current_client);
	
				    	  			clientPosts.put(index, seconds_client);

				    	  			clientsOnPostes.put(current_client,clientPosts);
				    	  			
				    	  			// History type "2" records a start, with the group label when
				    	  			// known and the raw group id otherwise.
				    	  			addToHistory("2",current_client,items_console.getOrDefault(currentPost.getGroup(),currentPost.getGroup()), "Poste "+index);
	
									sendDataToArduino(index,seconds_client);
									
				    	  			// Returning the client box to "--" runs updateSelectGestion,
				    	  			// which disables the console and duration boxes for the next
				    	  			// operation.
				    	  			selectClient.getSelectionModel().clearAndSelect(0);
				    	  		}else{
				    	  			alert("Ce client ne dispose pas de minute dans son compte "+items_console.getOrDefault(currentPost.getGroup(),"").toUpperCase(),"D'accord");
				    	  		}
		    	  			}else {
		    	  				alert("Veuillez choisir un client svp","D'accord");
		    	  			}
		    	  		}else {
		    	  			Componant.confirm("Souhaitez vous vraiment éteindre le Post "+index,"Éteindre","Annuler",new Runnable() {
								@Override
								public void run() {
		    	  					// Power and off code go out first; then the post's entry is
		    	  					// removed from the client's map, and the client leaves
		    	  					// clientsOnPostes once no position remains.
		    	  					currentPost.power(0);
	
									sendDataToArduino(index,0);
		    	  					
		    	  					Map<Integer,Integer> clientPosts = clientsOnPostes.getOrDefault(currentPost.getClient(),null);
									if(clientPosts != null) {
										clientPosts.remove(currentPost.getPosition());
										if(clientPosts.size() == 0) {
											clientPosts.clear();
											clientPosts = null;
										}
									}
									
									if(clientPosts == null) {
										clientsOnPostes.remove(currentPost.getClient());
									}else {
										clientsOnPostes.put(currentPost.getClient(),clientPosts);
									}
									
									addToHistory("3",currentPost.getClient(),items_console.getOrDefault(currentPost.getGroup(),currentPost.getGroup()), "Poste "+index);
									
		    	  					// Queuing the client and setting SAVE_CLIENT_TIMES to 1 makes
		    	  					// the next updatePost tick write the remaining balance.
		    	  					if(!accountsToSave.contains(currentPost.getClient())) {
		    	  						accountsToSave.add(currentPost.getClient());
		    	  					}
		    	  					SAVE_CLIENT_TIMES = 1;
									currentPost.clear();
								}
							},null);
		    	  		}
			    	 }else {
				    	 	try {
								Log.addLine("Poste "+index+" click");
							} catch (IOException e) {
								e.printStackTrace();
							}
				    	 }
			    	 }
			      });
			    	 
			    	 
			    	 this.allPostes.put(postPosition,poste);
			    	 
			    	 
			    	 root.getChildren().add(poste.getPost());
			    	 
			    	 Z++;
    	 		}
    	 
        }

      return root;
	}
	
	/**
	 * Rebuilds groupe and consolesPostes from GROUPEPOSTES.
	 */
	public void setPostesGroupe() {
		this.groupe.clear();
		this.consolesPostes.clear();
		try {
			if(dataBase != null) {
					
				List<Map<String,String>> list_consoles = dataBase.select("GROUPEPOSTES");
			 
				JSONParser jsonparser=new JSONParser();
				
				for(int k = 0; k < list_consoles.size(); k++){
					Map<String,String> current_ = list_consoles.get(k);
					Integer[] groupPosts = null;
					
					JSONArray lspt = null;
					try{
				    	// listPostesGroupe is a JSON array of post numbers: "[1,2,5]" gives the
				    	// group the array {1,2,5} and maps positions 1, 2 and 5 to its id.
				    	lspt = (JSONArray) jsonparser.parse(current_.get("listPostesGroupe"));
				    	
				    	groupPosts = new Integer[lspt.size()];
					}catch(Exception e) {
						lspt = new JSONArray();
						// A missing or unreadable list leaves this group without posts.
						groupPosts = new Integer[0];
					}
					
					if(lspt != null) {
				    
				    	
						for(int w = 0; w < lspt.size(); w++) {
							// An entry that is not an integer throws to the outer catch, which
							// stops reading the remaining groups.
							int ppost = Integer.parseInt(lspt.get(w).toString());
							
							this.consolesPostes.put(ppost,current_.get("idGroupe"));
							
							groupPosts[w] = ppost;
						}
						
						this.groupe.put(current_.get("idGroupe"),groupPosts);
					}
				}
			}
        }catch(Exception e1){
            e1.printStackTrace();
        }
	}
	
	
	/**
	 * "allconsole" shows every post; any other value is compared with each post's group id.
	 */
	public void show_post(String current) {
		for (Map.Entry<Integer,Post> indexAndPost : this.allPostes.entrySet()){
			Post post = indexAndPost.getValue();
			if(current.equals("allconsole")){
				post.getPost().setVisible(true);
			}else{
				if(current.equals(post.getGroup())){
					post.getPost().setVisible(true);
				}else{
					post.getPost().setVisible(false);
				}
			}
		}
		
	}
	
	/**
	 * Linear search returning the first key whose value equals value, or null when none does;
	 * value must not be null. With items_console it maps a label back to its id, and for repeated
	 * labels the first id in key order wins.
	 */
	public static <K, V> K getKey(Map<K, V> map, V value) {
	    for (Map.Entry<K, V> entry : map.entrySet()) {
	        if (value.equals(entry.getValue())) {
	            return entry.getKey();
	        }
	    }
	    return null;
	}
	
	/**
	 * Passes the pseudo to dataBase.deleteClientTempoNoTime, then reloads Clients and the client
	 * box; saveEtat calls this for every saved account.
	 */
	public void removeClientIfTemp(String client) {
		try {
			this.dataBase.deleteClientTempoNoTime(client);
			this.updateList();
		}catch(ParseException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The shorter overloads pass empty strings for the missing fields.
	 */
	public void addToHistory(String type,String client,String console) {
		this.addToHistory(type, client, console, "", "","");
	}
	
	public void addToHistory(String type,String client,String console,String post) {
		this.addToHistory(type, client, console, post, "","");
	}
	
	/**
	 * Inserts one HISTORYS row with the admin id (0 when the account has none) and the time in
	 * Unix seconds. Type codes used here: "1" credit, "2" post started, "3" post stopped, "4"
	 * punishment. adminAccount must already be set through setAdmin. Returns the insert result.
	 */
	public boolean addToHistory(String type,String client,String console,String post,String duree,String price) {
		String idAdmin = this.context.adminAccount.getOrDefault("id","0");
		long created = System.currentTimeMillis()/1000;
		Map<String,String>_params = new HashMap<String,String>(){{
		   put("HType", type); put("HClient", client); put("HConsole", console);put("HDuree",duree);put("HPrice",price);put("HAdmin",idAdmin);put("HPost",post);put("HDate",created+"");
		}};
        
        return dataBase.query("INSERT", "HISTORYS", _params);
	}
    
    /**
     * One-second tick for running posts. For each post of each client it subtracts one second,
     * stores the result, mirrors it into Clients and refreshes the balance label when that client
     * and group are selected. A post that is off after the decrement gets the off code, a type "3"
     * history row and its client queued for saving.
     */
    public void updatePost() {
    	
    	// Over a copy, because a client whose post reaches 0 is removed from clientsOnPostes below.
    	for(Map.Entry<String,Map<Integer,Integer>> current : new HashMap<String,Map<Integer,Integer>>(this.clientsOnPostes).entrySet()) {
    		String client = current.getKey();
    		Map<Integer,Integer> postSeconds = current.getValue();
    		
    		if(postSeconds != null) {
    			
    			for(Map.Entry<Integer,Integer> pm : postSeconds.entrySet()) {
    				int postIndex = pm.getKey();
    				Post currentPost = this.allPostes.getOrDefault(postIndex,null);
    				currentPost.isOn();
	    			currentPost.decrement(1);
	    			postSeconds.put(postIndex,currentPost.getTime());
	    			this.updateLocalClientTime(client,currentPost.getGroup(),currentPost.getTime());
	    			
	    			
	    			// The selected console's group id, compared with this post's group below.
	    			String selectedGroupId = (this.current_console_select != null) ? this.getKey(this.items_console, this.current_console_select) : null;
	    			
	    			if(selectedGroupId != null && selectedGroupId.equals(currentPost.getGroup()) && this.current_client != null && client.equals(this.current_client)) {
	    				this.displayClientConsoleTime(client,currentPost.getGroup());
	    			}
	    			
	    			// A post that is off after the decrement has run out; forceOff is called last,
	    			// after the history row reads its client and position.
	    			if(!currentPost.isOn()){
	    				sendDataToArduino(currentPost.getPosition(),0);
	    				
	    				this.addToHistory("3",currentPost.getClient(),this.items_console.getOrDefault(currentPost.getGroup(),currentPost.getGroup()), "Poste "+currentPost.getPosition());
	    				
	    				postSeconds.remove(currentPost.getPosition());
	    				
	    				if(postSeconds.size() == 0) {
	    					postSeconds = null; 
	    				}
	    				
	    				if(!this.accountsToSave.contains(client)) {
	    					this.accountsToSave.add(client);
	    				}
	    				
	    				// Set to 1 inside the loop, the decrement below brings it to 0 in this
	    				// same call, so an expired post's balance is saved at once.
	    				this.SAVE_CLIENT_TIMES = 1;
	    				
	    				currentPost.forceOff();
	    			}
    			}
    			
    			// A client with no running post left is removed.
    			if(postSeconds == null) {
    				this.clientsOnPostes.remove(client);
    			}else {
    				this.clientsOnPostes.put(client, postSeconds);
    			}
    		}	
    	}
    	
    	// Without expiries a save happens every 10 ticks, the first after 8, the field's starting
    	// value.
    	this.SAVE_CLIENT_TIMES--;
    	
    	if(this.SAVE_CLIENT_TIMES <= 0) {
    		this.SAVE_CLIENT_TIMES = 10;
    		this.saveEtat();
    	}
    	
    }
    
    /**
     * Writes the JSON balances of every queued account and every client with a running post to
     * CLIENTS in one batch, each row matched by pseudoClient. Only when the batch succeeds are
     * queued accounts passed to removeClientIfTemp, Clients reloaded and the queue cleared. On
     * failure, or when no name has a JSON entry, the queue is kept for the next call.
     */
    public void saveEtat() {
  		List<String> clients =  new ArrayList<String>();
    		
  		// Builds the list without duplicates, so each client is written once per batch.
  		for(int i = 0; i < this.accountsToSave.size(); i++) {
  			String cl = this.accountsToSave.get(i);
  			if(!clients.contains(cl)) {
  				clients.add(cl);
  			}
  		}
  		for (Map.Entry<String,Map<Integer,Integer>> cli : this.clientsOnPostes.entrySet()) {
  			if(!clients.contains(cli.getKey())) {
  				clients.add(cli.getKey());
  			}
  		}
  		List<Map<String,String>> updateData  =  new ArrayList<Map<String,String>>();
  		List<Map<String,String>> updateWhere  =  new ArrayList<Map<String,String>>();
    		
  		for(int y = 0; y < clients.size(); y++) {
  			String client = clients.get(y);
  			JSONObject clientData = this.Clients.getOrDefault(client,null);
    			
  			if(clientData != null) {
  				updateData.add(new HashMap<String,String>(){{ put("timesClient",clientData.toJSONString());}});
  				updateWhere.add(new HashMap<String,String>(){{ put("pseudoClient",client);}});
  			}
  		}
    		
  		if(updateData.size() > 0 && this.dataBase.updates("CLIENTS", updateData, updateWhere)) {
  			if(this.accountsToSave.size() > 0) {
  				for(int z = 0; z < this.accountsToSave.size(); z++) {
  					this.removeClientIfTemp(this.accountsToSave.get(z));
  				}
  				
  				this.updateList();
  			}
  			this.accountsToSave.clear();
  		}
    }
    
    /**
     * Changes only the in-memory balance and ignores unknown clients; saveEtat persists it.
     */
    public void updateLocalClientTime(String clientName,String group,int seconds) {
    	JSONObject accountClient = this.Clients.getOrDefault(clientName,null);
    	if(accountClient != null) {
    		accountClient.put(group,seconds);
    		this.Clients.put(clientName,accountClient);
    	}
    }
	
	/**
	 * Seconds to text; the hour part is left out when zero. Examples: 3725 gives "1:02:05", 125
	 * gives "02:05", 7 gives "07", 60 gives "01:00", and 0 gives "".
	 */
	public String tmDisplay(long second) {
		String a = "";
		if(second > 0){
			long l[] = new long[3];
			if(second < 60) {
				a += (second < 10) ? "0" : "";
				a += second;
			}else {
				l[0] = second / 3600;
				l[1] = (second - (l[0] * 3600)) / 60;
				l[2] =  second - (l[0] * 3600) - (l[1] * 60);
				a += ((l[0] > 0) ? l[0]+":" : "")+
					 ((l[1] > 0) ? ((l[1] < 10) ? "0" : "")+l[1]+":" : "00:")+
					 ((l[2] > 0) ? ((l[2] < 10) ? "0" : "")+l[2] : "00");
			}
		}
		return a;
	}
	
	public Interface getApplication() {
		return this.application;
	}
	
	public void setApplication(Interface application) {
		this.application = application;
	}
	
	/**
	 * Absolute classpath path; Class.getResourceAsStream returns null when the resource is absent,
	 * and callers wrap image creation in try blocks.
	 */
	public InputStream getThisPath(String file) {
		return Gestion.class.getResourceAsStream(file);
	}

	public void updateList() {
		this.updateList(null);
	}
	
	public void updateList(String search) {
		this.updateList(search,true);
	}
	
	/**
	 * Replaces Clients with fresh CLIENTS rows in pseudo order; a row whose timesClient is not a
	 * JSON object gets an empty object. With reloadSelect the client box is refilled with "--",
	 * the temporary entry, then matching pseudos, and the previous value is reselected. Clearing
	 * the items fires the selection listeners, so updateSelectGestion runs during the reload.
	 */
	public void updateList(String search,boolean reloadSelect) {
		this.Clients = new TreeMap<String,JSONObject>();
		
		try {
			if(dataBase != null) {
				Map<String,String> wheres = new HashMap<String,String>();
				List<Map<String,String>> clients_list = dataBase.select("CLIENTS",wheres,"ORDER BY pseudoClient ASC");
				
				for(int k = 0; k < clients_list.size(); k++) {
					Map<String,String> current_ = clients_list.get(k);
					
					JSONParser parset2=new JSONParser();
				    
					JSONObject lspt = new JSONObject();
				    try {
				    	lspt=(JSONObject)parset2.parse(current_.get("timesClient"));
				    }catch(Exception e) {}
				    
					Clients.put(current_.get("pseudoClient"),lspt);
				}
			}
        }catch(Exception e1){
            e1.printStackTrace();
        }
		
		if(reloadSelect) {
			String selectItem = this.selectClient.getValue();
			this.selectClient.getItems().clear();
			this.selectClient.getItems().addAll(new String[] {"--",this.CLIENT_TEMPORAIRE});
			for(Map.Entry<String,JSONObject>entry : this.Clients.entrySet()) {
				String current = entry.getKey();
				
				// The filter ignores case and matches substrings: search "ma" keeps "Mado" and
				// "Emma"; a null or empty search keeps every pseudo.
				if(search != null && !search.isEmpty() && !current.toLowerCase().contains(search.toLowerCase())) continue;
				
				this.selectClient.getItems().add(entry.getKey());
			}
			this.selectClient.getSelectionModel().select(selectItem);
			
			if(this.selectClientAutoComplete != null) {
				this.selectClientAutoComplete.updateList();
			}
		}
	}
	
	public void reloadSelectClient() {
		this.reloadSelectClient(null);
	}
	
	/**
	 * Same rebuild as updateList, but from the in-memory Clients, without a filter or database
	 * read; selects the given pseudo when it is not null.
	 */
	public void reloadSelectClient(String select_client) {
		this.selectClient.getItems().clear();
		this.selectClient.getItems().addAll(new String[] {"--",this.CLIENT_TEMPORAIRE});
		for(Map.Entry<String,JSONObject>entry : this.Clients.entrySet()) {
			this.selectClient.getItems().add(entry.getKey());
		}
		if(select_client != null) this.selectClient.getSelectionModel().select(select_client);
	}

	/**
	 * Modal dialog with a single custom button; showAndWait blocks until it closes, so it must be
	 * called on the FX thread.
	 */
	public void alert(String M,String B) {
    	Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        ButtonType yes = new ButtonType(B);
        
        confirm.setTitle("Avertissement");
        confirm.setHeaderText(M);
        
        confirm.getButtonTypes().setAll(yes);
        confirm.showAndWait();
    }
	
	/**
	 * success runs only when the Ok button is pressed; any other result runs cancel when given.
	 */
	public void confirm(String M,String Ok,String No,Runnable success,Runnable cancel) {
    	Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        ButtonType yes = new ButtonType(Ok);
        ButtonType no = new ButtonType(No);
        confirm.setTitle("Avertissement");
        confirm.setHeaderText(M);
        
        confirm.getButtonTypes().setAll(yes,no);
        Optional<ButtonType> result = confirm.showAndWait();
        if (result.get() == yes){
        	if(success != null) success.run();
        } else {
        	if(cancel != null) cancel.run();
        }
    }
	
	/**
	 * Subtracts p seconds from the group balance, never below zero: balance 600 with p 900 gives p
	 * 600 and 0 left; balance 1200 with p 300 gives 900. The new JSON goes to CLIENTS, the label
	 * is refreshed, and the first running post of that group gets the new value. Returns true once
	 * the client is known and nothing threw, whatever the UPDATE returned.
	 */
	public boolean punitionTo(String client,String categorie,int p) {
		boolean a = false;
		try {
			JSONObject account_client = this.Clients.getOrDefault(client,null);
			
			String tms = null;
			if(account_client != null) {
				int old = Integer.parseInt(account_client.getOrDefault(categorie,0)+"");
				
				p = (old <= p) ? old : p;
				
				old = old-p;
			
				account_client.put(categorie,old);
					
				tms = account_client.toJSONString();
				
				final String TMS = tms;
				
				Map<String,String>  _params = new HashMap<String,String>(){{
				   put("timesClient",TMS+"");
				}};
				  
				Map<String,String>  _where = new HashMap<String,String>(){{
				   put("pseudoClient",client);
				}};
				  
				dataBase.query("UPDATE", "CLIENTS", _params, _where);

				 this.displayClientConsoleTime(client,categorie);
				
				Map<Integer,Integer> postSeconds = this.clientsOnPostes.getOrDefault(client,null);
				
				if(postSeconds != null) {
		    			
	    			for(Map.Entry<Integer,Integer> pm : postSeconds.entrySet()) {
	    				int postIndex = pm.getKey();
	    				Post currentPost = this.allPostes.getOrDefault(postIndex,null);
	    				
	    				if(categorie.equals(currentPost.getGroup())) {
	    					currentPost.setSecond(old);
	    					postSeconds.put(postIndex,old);
	    					break;
	    				}
	    			}
	    			
	    			this.clientsOnPostes.put(client, postSeconds);
				}
				
				
				a = true;
			}
		}catch(Exception e1) {}
        return a;
	}
	
	/**
	 * Creates a client row with empty name and password, tempoClient "1", and a balance of 0 for
	 * every key of items_console, "allconsole" included. The new entry is put into Clients
	 * directly, so the caller can credit it without a reload.
	 */
	public String createTempoUser() {
		String pseudo = this.dataBase.generateNewUserPseudo();
		JSONObject user_groupe_console = new JSONObject();
		
		for (Map.Entry<String, String> console : this.items_console.entrySet()) {
			user_groupe_console.put(console.getKey(),0);
	    }	
		
    	Map<String,String>  _params = new HashMap<String,String>(){{
    	   put("nameClient","");
    	   put("pseudoClient",pseudo);
    	   put("timesClient",user_groupe_console.toJSONString());
    	   put("passClient","");
    	   put("tempoClient","1");
    	}};
    	
    	this.dataBase.query("INSERT", "CLIENTS", _params);
  		
		this.Clients.put(pseudo,user_groupe_console);
		
		return pseudo;
	}
	
	/**
	 * Adds time seconds to the group balance and writes it to CLIENTS. On success it resets the
	 * duration choice, refreshes the label and sets any running post of that group to the new
	 * total. Example: 300 seconds left while running plus 1800 gives 2100 for both. Returns false
	 * for an unknown client, a failed update or an exception.
	 */
	public boolean addTimeTo(String client,String categorie,int time) {
		boolean end = false;
		
		final String client_add = client; 
		
		try {
			JSONObject account_client = this.Clients.getOrDefault(client,null);
			String tms = null;
			if(account_client != null) {
				int old = Integer.parseInt(account_client.getOrDefault(categorie,0)+"");
			
				old = old + time;
				
				account_client.put(categorie,old);
					
				tms = account_client.toJSONString();
				final String TMS = tms;
				
				Map<String,String>  _params = new HashMap<String,String>(){{ put("timesClient",TMS+""); }};
				Map<String,String>  _where = new HashMap<String,String>(){{ put("pseudoClient",client_add); }};
			
				if(dataBase.query("UPDATE", "CLIENTS", _params, _where)) {
					
					end =  true;
						
					// Selecting the empty first item also makes the duration listener clear the
					// minutes and price labels.
					this.selectTimes.getSelectionModel().clearAndSelect(0);
					this.current_time_select =  0;
					
					this.displayClientConsoleTime(client_add,categorie);
					
					Map<Integer,Integer> clientPosts = this.clientsOnPostes.getOrDefault(client_add,null);
					if(clientPosts != null) {
						for(Map.Entry<Integer,Integer> pm : clientPosts.entrySet()) {

				    		int postIndex = pm.getKey();
				    		Post currentPost = this.allPostes.getOrDefault(postIndex,null);
				    		
				    		if(currentPost.getGroup().equals(categorie)) {
				    			currentPost.setSecond(old);
				    			clientPosts.put(postIndex,old);
				    		}
						}
						
						this.clientsOnPostes.put(client_add, clientPosts);
					}
					
				}
			}
			
		}catch(Exception e) {e.printStackTrace();}
		return end;
	}
	
	/**
	 * Clears the balance label, then fills it with tmDisplay text only for a real client (not the
	 * temporary entry), a group id other than empty or "--", and a positive balance; a zero
	 * balance leaves it empty. Both arguments must be non-null.
	 */
	public void displayClientConsoleTime(String clt,String csl) {
		if(this.current_user_time != null) {
			this.current_user_time.setText("");
			if(!clt.isEmpty() && !csl.equals("--") && !csl.isEmpty() && !csl.equals("--") && !clt.equals(this.CLIENT_TEMPORAIRE)){
				JSONObject account_client = Clients.getOrDefault(clt,null);
				if(account_client != null) {
					int old = Integer.parseInt(account_client.getOrDefault(csl,0)+"");
					if(old > 0){
						this.current_user_time.setText(this.tmDisplay(old));
					}
				}
			}
		}
	}
	
	public void offAllPost() {
	  	this.offAllPost(false,null);
	}
	public void offAllPost(boolean force) {
	  	this.offAllPost(force,null);
	}
	
	/**
	 * Takes the positions of all posts, disables the scene behind a LockMessage and switches posts
	 * off one by one through offPostRecursive. The scene is re-enabled on the FX thread at the
	 * end, while callback runs directly on the thread that finished the last step. With force true
	 * every post gets the off code and no history is written.
	 */
	public void offAllPost(boolean force,Runnable callback) {
		List<Integer> pst = new ArrayList<Integer>();
		
		
		int i = 0;
		for (Map.Entry<Integer,Post> indexAndPost : this.allPostes.entrySet()){
			// Inserting at index i appends, since i always equals the list size here.
			pst.add(i, indexAndPost.getKey());
			i++;
		}
		
		this.root_parent.setDisable(true);
		LockMessage wait = new LockMessage("Extension des postes de travail en cours");
		wait.show();
		
		this.offPostRecursive(pst,0,force,new Runnable() {
			@Override
			public void run() {
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						wait.close();
						root_parent.setDisable(false);
					}
				});
				
				if(callback != null) callback.run();
			}
		});
	}
	
	/**
	 * Handles keys[p], then schedules p + 1; the first step runs with delay 0 and each later one
	 * with 500, so codes go out spaced apart. A p outside the list runs callback at once, so an
	 * empty list finishes immediately.
	 */
	public void offPostRecursive(List<Integer> keys,int p,boolean force,Runnable callback) {
		if(p < 0 || p >= keys.size()) {
			if(callback != null) callback.run();
			return;
		}
		
		Componant.setTimeout(new Runnable() {
			@Override
			public void run () {
				int index = keys.get(p);
				final Post post = allPostes.getOrDefault(index,null);
				
				if(post != null) {
					// An off post gets no code unless force is true.
					if(post.isOn() || force == true) {
						if(!force) {
							addToHistory("3",post.getClient(),items_console.getOrDefault(post.getGroup(),post.getGroup()), "Poste "+post.getPosition());
						}
						// INIT SAVE
						if(!accountsToSave.contains(post.getClient())) {
							// The first time a client is queued here it is also dropped from
							// clientsOnPostes, so updatePost stops counting it down.
							clientsOnPostes.remove(post.getClient());
	  						accountsToSave.add(post.getClient());
	  					}
						sendDataToArduino(post.getPosition(),0);
					}
					
					// forceOff is run through Platform.runLater, on the FX thread.
					Platform.runLater(new Runnable() {
						@Override
						public void run () {
							post.forceOff();
						}
					});
				}
				
				// Saving after every step writes each post's client before the next post is
				// handled.
				saveEtat();
				
				int np = p + 1;
				if(np < keys.size()) {
					offPostRecursive(keys,np,force,callback);
				}else if(callback != null) {
					callback.run();
				}
			}
		},(p == 0) ? 0 : 500);
	}
	
	
	private void closeWindowEvent(WindowEvent event) {

	}
	
	/**
	 * Returns true only when no client has a running post. Otherwise it asks; on confirmation all
	 * posts are switched off with history and the process exits with status 0 from a new thread
	 * after the sequence. The method returns false once the dialog closes, whichever button was
	 * pressed.
	 */
	public boolean CanExit() {
		boolean a = true;
		if(this.clientsOnPostes.size() > 0) {
    		a = false;
    		
			confirm("Souhaitez-vous éteindre tout les postes?","Éteindre tout","Annuler",new Runnable() {
				@Override
				public void run() {	
					offAllPost(false, new Runnable() {
						@Override
						public void run() {
							new Thread() {
								@Override
								public void run () {
									System.exit(0);
								}
							}.start();
						}
					});
				}
			},null);
    	}
		
		return a;
	}
	
	/**
	 * Counts clients with a running post, not posts.
	 */
	public int getPostesOn() {
		return this.clientsOnPostes.size();
	}
	
	/**
	 * Stores the account, shows its pseudoAdmin and rebuilds the menus from typeAdmin; a missing
	 * type counts as 2, which gives only the "Application" menu.
	 */
	public void setAdmin(Map<String,String>account) {
		this.adminAccount = account;
		this.pseudoAdmin.setText(account.getOrDefault("pseudoAdmin",""));
		reset_menu(Integer.parseInt(account.getOrDefault("typeAdmin","2")));
	}
	
	public Map<String,String> getAdmin() {
		return this.adminAccount;
	}
	
	/**
	 * Re-reads the currency and WiFi settings from preferences.
	 */
	public void updateConfiguration(boolean all) {
		this.DEVISE = settingData.get("deviseGC","");
		
		String wifi_mode = this.settingData.get("WiFiModeGC","0");
		WiFiIP = this.settingData.get("WiFiIPGC","");
		WiFiMode = (wifi_mode != null && wifi_mode.equals("1")) ? true : false;
		
		// Only WiFi mode re-creates its link here; after WiFi is switched off, sendDataToArduino
		// opens a serial port when Arduino is null.
		if(WiFiMode) {
			this.initHosted();
		}
		
		// Resets the console choice to the empty item, which also empties the durations.
		this.selectGroup.getSelectionModel().clearAndSelect(0);
		
		// With all false the duration tables are re-read, keyed by label; with all true they are
		// left as they are.
		if(dataBase != null && !all) {
				
			List<Map<String,String>> list_consoles = dataBase.select("GROUPEPOSTES");
			
			for(int k = 0; k < list_consoles.size(); k++){
		 		Map<String,String> current_ = list_consoles.get(k);
			    
			    JSONObject current_group_time = new JSONObject();

				JSONParser parset=new JSONParser();
			    try {
			    	current_group_time=(JSONObject)parset.parse(current_.get("listTimeGroupe"));
			    }catch(Exception e) {}

		    	times_group_console.put(current_.get("labelGroupe"),current_group_time);
		 	}

		}
	}
	
	/**
	 * Rebuilds the console choices, the id-to-label and icon maps, the duration tables and the top
	 * button strip from GROUPEPOSTES. "allconsole" gets a button but no entry in selectGroup, so
	 * pressing it selects the empty first item through autoSelectGroup.
	 */
	public void updateDisplayGroup(boolean offAll) {
		
		this.DEVISE = this.settingData.get("deviseGC","");
		
		
		this.selectGroup.getItems().clear();
		this.selectGroup.getItems().add("");
    	
		// Removing its own children empties root_menu before the buttons are added again.
		this.root_menu.getChildren().removeAll(this.root_menu.getChildren());
    	this.items_console.clear();
    	this.icons_items_console.clear();
    	
    	/* ajout all */
    	this.items_console.put("allconsole","TOUT");
    	this.icons_items_console.put("allconsole","allconsole");
		if(dataBase != null) {
			List<Map<String,String>> list_consoles = dataBase.select("GROUPEPOSTES");
		 
			for(int k = 0; k < list_consoles.size(); k++){
			 	Map<String,String> current_ = list_consoles.get(k);
			    this.items_console.put(current_.get("idGroupe"),current_.get("labelGroupe"));
			    this.icons_items_console.put(current_.get("idGroupe"),current_.get("iconGroup"));
			        
			    this.selectGroup.getItems().add(current_.get("labelGroupe"));
			    
			    JSONObject current_group_time = new JSONObject();
				JSONParser parset=new JSONParser();
			    try {
			    	current_group_time = (JSONObject)parset.parse(current_.get("listTimeGroupe"));
			    }catch(Exception e) {}

		    
		    	this.times_group_console.put(current_.get("labelGroupe"),current_group_time);
			}
       }
		
		
	 
       int count = this.items_console.size(), i = 0;
       
       
       // The array is replaced on each rebuild; the click handlers refer to the field, so they
       // always clear the highlight on the current set.
       consoles = new Button[count];
      
       for (Map.Entry<String, String> menu : this.items_console.entrySet()){
    	   consoles[i] = new Button(menu.getValue().toUpperCase());
		   consoles[i].setMinHeight(50);
		   consoles[i].setPadding(new Insets(5,20,5,20));
		   consoles[i].setBackground(null);
		   consoles[i].setStyle("-fx-font-size : 16px");
		   consoles[i].setCursor(Cursor.HAND);
		   
		   try {
			    String icon_cc = this.icons_items_console.getOrDefault(menu.getKey(),"");
			    if(!icon_cc.isEmpty()) {	
					Image icon = new Image(getThisPath("/resources/media/icon-"+icon_cc+".png"));
					ImageView iconView = new ImageView(icon);
					iconView.setFitHeight(20);
					iconView.setFitWidth(20);
					consoles[i].setGraphic(iconView);
			   }
	       }catch(Exception e) {}
    	   
    	   // The button for the first key in sorted order starts highlighted.
    	   if(i == 0) consoles[i].getStyleClass().add("active_console");
    	   
    	   // ajout de click listener
    	   consoles[i].setOnAction(new EventHandler<ActionEvent>() {
			@Override
		    public void handle(final ActionEvent action) {
				
				for(int i = 0; i < consoles.length; i++) {
					consoles[i].getStyleClass().remove("active_console");
				}
				
				Button  current  = ((Button)action.getSource());
				
				current.getStyleClass().add("active_console");
				
				// The button shows the label upper-cased: the group is taken from its entry.
				try {
					show_post(menu.getKey());
					autoSelectGroup(menu.getValue());
				}catch(Exception e) {}
			}
		  });
    	   
    	
		  /* ajout boutton */
		  root_menu.getChildren().add(consoles[i]);
		  i++;
       }
       // With offAll true the post grid is rebuilt from the database as well.
       if(offAll)after_reset_list_poste();
		
	}
	
	/**
	 * Selects the label in selectGroup; an unknown label (index -1) and the empty item both end at
	 * index 0.
	 */
	public void autoSelectGroup(String title) {
		int i = selectGroup.getItems().indexOf(title);
		i = (i > 0) ? i : 0;
		selectGroup.getSelectionModel().clearAndSelect(i);
	}
	
	/**
	 * Builds one console button styled like those in updateDisplayGroup; pressing it highlights it
	 * among consoles and filters posts by id, without changing selectGroup.
	 */
	public Button getConsoleTab(final String id,String title) {
		
		Button console = new Button(title.toUpperCase());
		console.setMinHeight(50);
		console.setPadding(new Insets(5,20,5,20));
		console.setBackground(null);
		console.setStyle("-fx-font-size : 16px");
		console.setCursor(Cursor.HAND);
		   
		try {
			    String icon_cc = this.icons_items_console.getOrDefault(id,"");
			    if(!icon_cc.isEmpty()) {	
					Image icon = new Image(getThisPath("/resources/media/icon-"+icon_cc+".png"));
					ImageView iconView = new ImageView(icon);
					iconView.setFitHeight(20);
					iconView.setFitWidth(20);
					console.setGraphic(iconView);
			   }
	    }catch(Exception e) {}
    	   
   		console.setOnAction(new EventHandler<ActionEvent>() {
		@Override
	    public void handle(final ActionEvent action) {
			
			for(int i = 0; i < consoles.length; i++) {
				consoles[i].getStyleClass().remove("active_console");
			}
			
			Button  current  = ((Button)action.getSource());
			
			current.getStyleClass().add("active_console");
			
			try {
				show_post(id);
			}catch(Exception e) {}
		  }
		});
   	   
		return console;
	}
	
	public void sendDataToArduino(int p,int minute) {
		sendDataToArduino(p,minute,true);
	}
	/**
	 * Sends Componant.post_code(p) in upper case to switch a post on (any positive minute) and in
	 * lower case to switch it off (0 or less); the amount itself is not sent. In WiFi mode the
	 * code goes through clientSocket, otherwise through the serial port.
	 */
	public void sendDataToArduino(int p,int minute,boolean tr) {
		String code = Componant.post_code(p);
		String statusText  = "";
		String logMessage  = "";
		
		code = (minute <= 0) ? code.toLowerCase() : code.toUpperCase();
		
		if(WiFiMode){
			// The socket is created on demand, and statusText records whether it connected and
			// whether the send worked.
			if(clientSocket == null) {
				initHosted();
			}
	
			if(clientSocket == null) {
				statusText = "Socket failed !!!";
	        }else{
	        	statusText = "Hosted OK";
	        	if(clientSocket.isConnect()){
	        		statusText = "Data send failed !!!";
	            	if(clientSocket.send(code)){
	            		statusText = "Data send ok !!!";
	            	}
	            }else {
	            	statusText = "SERVER FAILED !!!";
	            }
	        }
		}else{
			// The serial link is created when absent.
			if(Arduino == null){
	    		try {
	    			Arduino = new Serial();
	    		}catch (Exception e) {}	
	    	}
	    	
	    	// On a closed port or a missing code the link is closed and dropped, so the next call
	    	// tries a new Serial.
	    	if(Arduino == null || !Arduino.isOpen() || code == null) {
				if(Arduino != null){
					Arduino.close();
				}
				Arduino = null;
				statusText = "ERROR - "+statusText+" - failed initial arduino";
				logMessage = "ERROR - failed initial arduino";
	    	}else{
	    		statusText += "Send to Arduino ["+code+"]";
	    		
				if(Arduino.send(code)){
					statusText = "DONE - "+statusText;
					logMessage = "Send Ok";
				}else{
					statusText = "FAILED - "+statusText;
					logMessage = "Send Fail";
				}
			}
		}
		
		
		// Only the serial branch fills logMessage, so only serial results reach Log.
		if(!logMessage.isEmpty()){
			try {
				Log.addLine(logMessage);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if(arduinoDebug){
			logBox.setText(statusText);
		}
	}
	
}
