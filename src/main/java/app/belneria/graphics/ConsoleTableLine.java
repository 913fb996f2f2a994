/*
 * Builds the parts of one console-group row: an optional 20x20 icon, a pane holding a delete
 * button, and a pane holding a punishment text field followed by a "min" label. The row is bound
 * to the GROUPEPOSTES record whose id is ID. Typing in the field saves the value to that record's
 * punition column straight away, and the delete button removes the record. After a delete, the
 * Configurations context is asked to reload its lists. Both writes happen only when ID is
 * positive, so a row built with ID 0 is display-only.
 */
package app.belneria.graphics;

import app.belneria.componant.Componant;

import java.io.InputStream;
import java.util.HashMap;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class ConsoleTableLine {
    private ImageView icon=null;
    private String title=null;
    private Pane btns=null;
    private Pane punition=null;
    private Button edit=new Button("modifier"),del=new Button("X");
    private HBox root = new HBox(),proot=new HBox();
    private TextField pu=new TextField();
    /**
     * Row id in GROUPEPOSTES; values of 0 or less keep both the field listener and the delete
     * handler away from the database.
     */
    int ID=0;
    /**
     * Each line opens its own DB, whose constructor resolves the database path and runs the table
     * checks.
     */
    DB dataBase=new DB();
    public ConsoleTableLine(int ID,String src_icon,String title,int punishment,Configurations context){
        //@CONSTRUCT CLASSE
        this.title=title;
        this.ID=ID;
        Label minLabel=new Label("min");
        // If no stream is found, icon stays null and getIcon returns null, so callers must allow
        // for a missing icon.
        InputStream url_icon=Componant.findThisPath(src_icon);
        if(url_icon!=null){
            this.icon=new ImageView(new Image(url_icon));
            this.icon.setFitWidth(20.0);this.icon.setFitHeight(20.0);
        }
        /*VALUE OF PUNISHMENT GETTER*/
        this.pu.setMaxWidth(50);
        // The listener is attached after this setText, so showing the stored value does not write
        // it back.
        this.pu.setText(punishment+"");
        this.pu.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                 // Empty text counts as 0, and one leading zero is dropped from the saved value:
                 // "05" saves "5", while "0" becomes "" and is saved as "0".
                 String value=newValue.isEmpty()?"0":(String.valueOf(newValue.charAt(0)).equals("0")?newValue.substring(1):newValue);
                    // Non-digits are stripped and the field is reset. That setText runs this
                    // listener again, so "1a2" shows "12" and "12" is written by both the nested
                    // call and this one.
                    if (!newValue.matches("\\d*")) {
                        value=value.replaceAll("[^\\d]", "");
                        pu.setText(value);
                    }
                    if(ID>0 && dataBase!=null){
                        String CF=value.isEmpty()?"0":value;
                        // The value passes through DB.query, which encrypts it because punition is
                        // not one of the plain-text columns.
                        dataBase.query("update","GROUPEPOSTES",new HashMap<>(){{put("punition",CF);}},new HashMap<>(){{put("id",ID+"");}});
                    }            
            }
        });
        this.btns=new Pane();
        this.punition=new Pane();
        this.root.getChildren().addAll(del);this.root.setSpacing(5.0);
        this.pu.setStyle("-fx-alignment: CENTER;");
        this.proot.getChildren().addAll(this.pu,minLabel);
        HBox.setMargin(minLabel,new Insets(3,0,0,2));
        this.del.getStyleClass().add("btn_delete");
        // btns and punition wrap the HBoxes in plain Panes, which is the type the getters return.
        this.btns.getChildren().add(this.root);
        this.punition.getChildren().add(this.proot);
        /**SET ACTIONS ON DEL*/
        this.del.setOnAction(new EventHandler<ActionEvent>(){
            @Override
            public void handle(ActionEvent e){
                // Deletes only stored rows and only when context.postIsOn(); the reloads then drop
                // the group from the shown lists, and EDIT_GROUP_POST from the main window.
                if(ID>0 && context.postIsOn()){
                    dataBase.query("delete","GROUPEPOSTES",new HashMap<>(){{put("id",ID+"");}});
                    context.EDIT_GROUP_POST=true;
                    context.updateListConsoles();
                    context.reloadListPostDispo(context.LIMIT_POST);
                }
            }
        });
    }
    public String getTitle(){
        //@GETTER title
        return this.title;
    }
    public ImageView getIcon(){
        //@GETTER icon
        return this.icon;
    }
    public Pane getBtns(){
        //@GETTER btns actions
        return this.btns;
    }
    public Pane getPunition(){
        //@GETTER punition
        return this.punition;
    }
    public void setTitle(String newTitle){
        //@SETTER title
        this.title=newTitle;
    }
    public void setIcon(ImageView newIcon){
        //@SETTER icon
        this.icon=newIcon;
    }
    public void setBtns(Pane newBtns){
        //@SETTER btns
        this.btns=newBtns;
    }
    public void setPunition(Pane newPunition){
        //@SETTER punition
        this.punition=newPunition;
    }
}
