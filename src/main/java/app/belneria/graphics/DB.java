/*
 * Wraps one SQLite connection to win.db inside the directory given by Componant.getPathDbOrClose,
 * and creates or extends six tables on construction. Insert, update, delete and select statements
 * are built from column-to-value maps into parameterized SQL. Every value whose column is not
 * HDate, timeAdd or id goes through AES.encrypt before binding, and select passes the same columns
 * through AES.decrypt. WHERE values are encrypted as well, so a condition matches a stored row
 * only if encrypting the same text gives the same output each time. The string fields clms,
 * values, CLMM, str_update and Indx are scratch space shared by all calls, so one instance must
 * build only one statement at a time.
 */
package app.belneria.graphics;

import app.belneria.componant.AES;
import app.belneria.componant.Componant;
import app.belneria.componant.Log;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DB{
    private String host="localhost",db_user="user",db_password="<DB_PASSWORD>",db_name="BelneRia",port="";
    /**
     * Shared connection; connect hands it back while it is open and only opens a new one when it
     * is null or closed.
     */
    public Connection db=null;
    /**
     * Scratch strings rebuilt by query, delete and select; they are fields because the forEach
     * lambdas below cannot reassign local variables.
     */
    String clms="",values="";
    String pathDB;
    /**
     * WHERE text for the pair currently being built in updates.
     */
    String CLMM="";
    /**
     * Columns stored as plain text; every other column is encrypted on write and decrypted on
     * read.
     */
    String[]no_crypt={"HDate","timeAdd","id"};/***TABLE QUI NE NECESSITE PAS DE CRYPTAGE*/
    /**
     * One UPDATE statement per param/where pair in updates; an empty entry means that pair was
     * skipped.
     */
    String[] str_update;
    /**
     * Column names per table. select reads each row by these names and runs no query for a table
     * that is not listed here.
     */
    Map<String,String[]> tables_colms=new HashMap<>();
    int Indx=0;
    /**
     * checkTable connects first, so db is opened here if the path exists.
     */
    public DB(){
        pathDB=Componant.getPathDbOrClose();
        checkTable();
    }
    /**
     * Reuses an open connection; otherwise opens pathDB/win.db when pathDB names an existing path.
     * Returns null when the path is empty or missing, or when loading the driver or connecting
     * fails; failures are logged.
     */
    private Connection connect(){
        if(this.dbIsOpen()){
            return this.db;
        }
        Connection conn =null;
        if(pathDB!=null && !pathDB.isEmpty()){
            if(new File(pathDB).exists()){
                try {
                    Class.forName("org.sqlite.JDBC");
                    conn = DriverManager.getConnection("jdbc:sqlite:"+pathDB+"/win.db");
                } catch (Exception e) {
                    e.printStackTrace();
                    try{
                        Log.addLine(e.getMessage());
                    } catch (IOException e1){}
                }
                //::::ANCHOR----ICI NOUS ALLONS RECUPERER LA LISTE DES COLONNES DE CHAQUE TABLE---::://
                tables_colms.put("CLIENTS",new String[]{"id","nameClient","pseudoClient","timesClient","passClient","tempoClient"});
                // Names must match real columns, because select reads each one with
                // rs.getString(name). A missing column throws inside select, the error is ignored,
                // and only the rows read so far are returned.
                tables_colms.put("GROUPEPOSTES",new String[]{"id","labelGroupe","idGroupe","listPostesGroupe","listTimeGroupe","punition","iconGroup"});
                tables_colms.put("HISTORYS",new String[]{"id","HAdmin","HType","HClient","HConsole","HDuree","HPrice","HPost","HDate","HCodePromo","HTypePromo","HValuePromo"});
                tables_colms.put("ADMINS",new String[]{"id","typeAdmin","nameAdmin","pseudoAdmin","passAdmin","timeAdd","statusAdmin"});
                tables_colms.put("BONS",new String[]{"id","b_type","b_client","b_admin","b_console","b_code","b_reduc","b_use","b_expire","b_created"});
                tables_colms.put("_OPTIONS",new String[]{"id", "o_admin", "o_key", "o_value", "o_created"});
            }
        }
        return conn;
    }
    /**
     * False when no connection exists or when isClosed itself throws.
     */
    public boolean dbIsOpen(){
        boolean open=false;
        if(this.db!=null){
            try {
                open=!this.db.isClosed();
            } catch (SQLException e) {
                try{
                    Log.addLine(e.getMessage());
                } catch (IOException e1){}
                e.printStackTrace();
            }
        }
        return open;
    }
    /**
     * Creates the six tables if they are missing, then adds later columns with ALTER TABLE.
     */
    public boolean checkTable(){
            boolean result=false;
            this.db=this.connect();
            if(this.db!=null){
                try {
                // All CREATE statements share one try, so a failure in one skips the CREATEs after
                // it.
                this.db.createStatement().execute("CREATE TABLE IF NOT EXISTS CLIENTS (id INTEGER not NULL,nameClient VARCHAR(255) NOT NULL,pseudoClient VARCHAR(255) NOT NULL,timesClient TEXT NOT NULL,passClient VARCHAR(255) NOT NULL,PRIMARY KEY ( id ))");
                this.db.createStatement().execute("CREATE TABLE IF NOT EXISTS GROUPEPOSTES(id INTEGER not NULL,labelGroupe VARCHAR(255) NOT NULL,idGroupe VARCHAR(255) NOT NULL,listPostesGroupe TEXT NOT NULL,iconGroup VARCHAR(255) NOT NULL,punition VARCHAR(255) NOT NULL,listTimeGroupe TEXT NOT NULL,PRIMARY KEY ( id ))");
                this.db.createStatement().execute("CREATE TABLE IF NOT EXISTS HISTORYS(id INTEGER not NULL,HType VARCHAR(255) NOT NULL,HClient VARCHAR(255) NOT NULL,HAdmin VARCHAR(11) NOT NULL,HConsole VARCHAR(255) NOT NULL,HDuree VARCHAR(255) NOT NULL,HPrice VARCHAR(255) NOT NULL,HPost VARCHAR(255) NOT NULL,HDate VARCHAR(255) NOT NULL,PRIMARY KEY ( id ))");
                this.db.createStatement().execute("CREATE TABLE IF NOT EXISTS ADMINS(id INTEGER not NULL,typeAdmin VARCHAR(255) NOT NULL,nameAdmin VARCHAR(255) NOT NULL,pseudoAdmin VARCHAR(255) NOT NULL,passAdmin VARCHAR(255) NOT NULL,timeAdd VARCHAR(255) NOT NULL, statusAdmin VARCHAR(1) NOT NULL DEFAULT 1,PRIMARY KEY ( id ))");
                this.db.createStatement().execute("CREATE TABLE IF NOT EXISTS BONS(id INTEGER not NULL,b_type VARCHAR(1) NOT NULL,b_client VARCHAR(255) NOT NULL,b_admin VARCHAR(11) NOT NULL,b_console VARCHAR(255) NOT NULL,b_code VARCHAR(11) NOT NULL,b_reduc VARCHAR(11) NOT NULL,b_use VARCHAR(1) NOT NULL,b_expire VARCHAR(255) NOT NULL,b_created VARCHAR(255) NOT NULL,PRIMARY KEY ( id ))");
                this.db.createStatement().execute("CREATE TABLE IF NOT EXISTS _OPTIONS(id INTEGER not NULL,o_admin VARCHAR(11) NOT NULL,o_key VARCHAR(255) NOT NULL,o_value TEXT NOT NULL,o_created VARCHAR(255) NOT NULL,PRIMARY KEY ( id ))");
                } catch (SQLException e) {}
                /*HISTORYS => UPDATE FUNCTION*/
                try {this.db.createStatement().execute("ALTER TABLE HISTORYS ADD COLUMN HAdmin VARCHAR(11) NOT NULL DEFAULT 0;");} catch (SQLException e) {}
                // Each ALTER has its own try because SQLite rejects adding a column that already
                // exists; that error is ignored so the next ALTER still runs.
                try {this.db.createStatement().execute("ALTER TABLE HISTORYS ADD COLUMN HCodePromo VARCHAR(15) NOT NULL DEFAULT '';");} catch (SQLException e) {}
                try {this.db.createStatement().execute("ALTER TABLE HISTORYS ADD COLUMN HTypePromo VARCHAR(1) NOT NULL DEFAULT 0;");} catch (SQLException e) {}
                try {this.db.createStatement().execute("ALTER TABLE HISTORYS ADD COLUMN HValuePromo VARCHAR(11) NOT NULL DEFAULT 0;");} catch (SQLException e) {}
                /*ADMINS  => UPDATE FUNCTION*/
                try {this.db.createStatement().execute("ALTER TABLE ADMINS ADD COLUMN statusAdmin VARCHAR(1) NOT NULL DEFAULT 1;");} catch (SQLException e) {}
                /*CLIENTS => UPDATE FUNCTION*/
                try {this.db.createStatement().execute("ALTER TABLE CLIENTS ADD COLUMN tempoClient VARCHAR(1) NOT NULL DEFAULT 0;");} catch (SQLException e) {}
                
            }
            return result;
    }
    /**
     * Runs one UPDATE per index i, taking SET columns from param.get(i) and WHERE columns from
     * where.get(i). Both lists must be non-empty and the same length, or nothing runs and false is
     * returned. Example: param [{name:a}] with where [{id:9}] gives "UPDATE t SET name=? WHERE
     * id=?;" bound to [encrypt(a), "9"].
     */
    public boolean updates(String table,List<Map<String,String>> param,List<Map<String,String>> where){
            /*
             * **param:*{'name':'value'}
             * **where:*{'id':'9'}
             */
            boolean updated=false;
            this.db=this.connect();
            if(param.size()>0 && param.size()==where.size() && this.db!=null){
                /**INIT update value list*/
                this.str_update=new String[param.size()];
                // Bound values for each statement, kept at the same index as str_update so each
                // statement gets its own arguments.
                List<List<String>> update_args=new ArrayList<>();
                Indx=0;
                for(int i=0;i<param.size();i++){
                    var sets=param.get(i);
                    var conditions=where.get(i);
                    List<String> current_args=new ArrayList<>();
                    update_args.add(current_args);
                    this.str_update[Indx]="";
                    // A pair with an empty SET map or WHERE map keeps an empty statement and is
                    // skipped when executing.
                    if(sets.size()>0 && conditions.size()>0){
                        sets.keySet().forEach((key -> {
                            String column=key;
                            String stored=(!Componant.inArray(this.no_crypt,column))?AES.encrypt(sets.get(key)):sets.get(key);
                            if(!column.isEmpty()){
                                // SET values are appended before WHERE values, matching the order
                                // of the placeholders.
                                this.str_update[Indx]+=(this.str_update[Indx].isEmpty()?"":",")+(column+"=?");
                                current_args.add(stored);
                            }
                        }));
                        if(!this.str_update[Indx].isEmpty()){
                            // Reset for each pair so the conditions of one statement do not carry
                            // over into the next.
                            this.CLMM="";
                            conditions.keySet().forEach((key -> {
                                String column=key;
                                String stored=(!Componant.inArray(this.no_crypt,column))?AES.encrypt(conditions.get(key)):conditions.get(key);
                                if(!column.isEmpty()){
                                    this.CLMM+=(this.CLMM.isEmpty()?"":" AND ")+(column+"=?");
                                    current_args.add(stored);
                                }
                            }));
                            if(!this.CLMM.isEmpty()){
                                this.str_update[Indx]="UPDATE "+table+" SET "+this.str_update[Indx]+" WHERE "+this.CLMM+";";
                            }
                        }
                    }
                    Indx+=1;
                }
                //:::ANCHOR =================MAKE UPDATES LINES=====================
                String UPDATES_STR="";
                for(int i=0;i<this.str_update.length;i++){
                    if(!this.str_update[i].isEmpty()){
                        UPDATES_STR+=" "+this.str_update[i];
                    }
                }   
                UPDATES_STR=UPDATES_STR.trim();
                //:::ANCHOR ================EXECUTE UPDATE===============================
                if(!UPDATES_STR.isEmpty()){
                    try{
                        // Statements run in index order. If one throws, the later ones are
                        // skipped, the earlier ones are not undone here, and false is returned.
                        for(int i=0;i<this.str_update.length;i++){
                            if(!this.str_update[i].isEmpty()){
                                try(PreparedStatement ps=this.db.prepareStatement(this.str_update[i])){
                                    bindValues(ps,update_args.get(i));
                                    ps.executeUpdate();
                                }
                            }
                        }
                        updated=true;
                    }catch (Exception e) {
                        e.printStackTrace();
                        try{
                            Log.addLine(e.getMessage());
                        } catch (IOException e1){}
                    }
                }
            }
            return updated;
    }
    public boolean query(String action,String table,Map<String,String> param){
            // Passes no where map, so this form suits insert and delete, which read only param.
            return this.query(action,table,param,null);
    } 
    public boolean query(String action,String table,Map<String,String> param,Map<String,String> where){
            /*
             * **param:*{'name':'value'}
             * **where:*{'id':'9'}
             */
            this.db=this.connect();
            boolean ok=false;
            String query="";
            List<String> args=new ArrayList<>();
            // An empty table name or empty param leaves query empty, so nothing runs and false is
            // returned.
            if(!table.isEmpty() && param.size()>0 && (action=="update"?where.size()>0:true)){
                this.clms="";
                this.values="";
                // action is matched case-insensitively; any other action leaves query empty.
                switch(action.toLowerCase()){
                    case "insert":
                            // Example: param {name:a, id:3} gives "INSERT INTO t(name,id)
                            // VALUES(?,?)" with args [encrypt(a), "3"]. The column order follows
                            // the map's key iteration.
                            param.keySet().forEach((key -> {
                                String column=key;
                                String stored=(!Componant.inArray(this.no_crypt,column))?AES.encrypt(param.get(key)):param.get(key);
                                if(!column.isEmpty()){
                                    this.clms+=(this.clms.isEmpty()?"":",")+(column);
                                    this.values+=(this.values.isEmpty()?"":",")+("?");
                                    args.add(stored);
                                }
                            }));
                            if(!this.clms.isEmpty() && !this.values.isEmpty()){
                                query="INSERT INTO "+table+"("+this.clms+") VALUES("+this.values+")";
                            }
                    break;
                    case "update":
                            // SET values go into args before the WHERE values, matching the
                            // placeholder order of "SET a=?,b=? WHERE c=?".
                            param.keySet().forEach((key -> {
                                String column=key;
                                String stored=(!Componant.inArray(this.no_crypt,column))?AES.encrypt(param.get(key)):param.get(key);
                                if(!column.isEmpty()){
                                    this.clms+=(this.clms.isEmpty()?"":",")+(column+"=?");
                                    args.add(stored);
                                }
                            }));
                            where.keySet().forEach((key -> {
                                String column=key;
                                String stored=(!Componant.inArray(this.no_crypt,column))?AES.encrypt(where.get(key)):where.get(key);
                                if(!column.isEmpty()){
                                    this.values+=(this.values.isEmpty()?"":" AND ")+(column+"=?");
                                    args.add(stored);
                                }
                            }));
                            if(!this.clms.isEmpty() && !this.values.isEmpty()){
                                query="UPDATE "+table+" SET "+this.clms+" WHERE "+this.values;
                            }
                    break;
                    case "delete":
                            // For delete, param is the WHERE map, with its entries joined by AND;
                            // where is not read.
                            param.keySet().forEach((key -> {
                            String column=key;
                            String stored=(!Componant.inArray(this.no_crypt,column))?AES.encrypt(param.get(key)):param.get(key);
                            if(!column.isEmpty()){
                                this.clms+=(this.clms.isEmpty()?"":" AND ")+(column+"=?");
                                args.add(stored);
                            }
                        }));
                        if(!this.clms.isEmpty()){
                            query="DELETE FROM "+table+" WHERE "+this.clms;
                        }
                    break;
                }
            }
            if(this.db!=null && !query.isEmpty()){
                try(PreparedStatement ps=this.db.prepareStatement(query)){
                    bindValues(ps,args);
                    ps.executeUpdate();
                    ok=true;
                }catch(Exception e){
                    try{
                        Log.addLine(e.getMessage());
                    } catch (IOException e1){}
                };
            }else if(this.db!=null){
                
            }
            return ok;
    }
    public boolean delete(String table,List<Map<String,String>> where){
            return this.delete(table,where,false);
    }
    /**
     * Each map in where becomes one AND group, and the groups are joined by OR. For example,
     * [{id:1},{id:2}] gives "DELETE FROM t WHERE  (id=?)  OR  (id=?) ". An empty list runs only
     * when force is true, and then there is no WHERE clause, so every row is deleted.
     */
    public boolean delete(String table,List<Map<String,String>> where,boolean force){
            boolean deleted=false; 
            if(!table.isEmpty() && (this.db=this.connect())!=null && (where.size()>0 || force==true)){
                String query="DELETE FROM "+table,operator="",key="",value="";
                List<String> args=new ArrayList<>();
                this.clms="";
                //----------construcion of query---------------------
                for(int i=0;i<where.size();i++){
                    var current=where.get(i);this.values="";
                    for(var m : current.entrySet()) {
                        key=m.getKey();
                        value=m.getValue();
                        /*FIND OPERATOR*/
                        operator=findOperators(key);
                        key=key.replaceAll(operator,"");
                        // The plain-text check uses the stripped column name, so "id>" still binds
                        // its value unencrypted.
                        value=(!Componant.inArray(this.no_crypt,key))?AES.encrypt(value):value;
                        if(!key.isEmpty()){
                            this.values+=(this.values.isEmpty()?"":" AND ")+key+(operator)+("?");
                            args.add(value);
                        }
                    }
                    if(!this.values.isEmpty()){
                        this.clms+=(this.clms.isEmpty()?"":" OR ")+" ("+this.values+") ";
                    }
                }
                if(!this.clms.isEmpty()){
                    query+=" WHERE "+this.clms;
                }
                /*--EXECUTE QUERY----*/
                this.db=this.connect();
                if(this.db!=null && !query.isEmpty()){
                    try(PreparedStatement ps=this.db.prepareStatement(query)){
                        bindValues(ps,args);
                        ps.executeUpdate();
                        deleted=true;
                    }catch(Exception e){
                        try{
                            Log.addLine(e.getMessage());
                        } catch (IOException e1){}
                    }
                }else if(this.db!=null){
                    
                }
            }
            return deleted;
    }
    public List<Map<String,String>> select(String table){
            return select(table,null,null,null,null);
    }
    public List<Map<String,String>> select(String table,Map<String,String> where){
            return select(table,where,null,null,null);
    }
    public List<Map<String,String>> select(String table,Map<String,String> where,String option){
            return select(table,where,option,null,null);
    }
    public List<Map<String,String>> select(String table,Map<String,String> where,String option,String pre_option){
            return select(table,where,option,pre_option,null);
    }
    /**
     * Builds "SELECT * [custom_select] FROM table [pre_option] [WHERE ...] [option]".
     * custom_select comes right after "*", so it needs a leading comma. Each row map holds only
     * the columns listed in tables_colms, decrypted where needed.
     */
    public List<Map<String,String>> select(String table,Map<String,String> where,String option,String pre_option,String custom_select){
            List<Map<String,String>> ans=new ArrayList<>();
            //ICI ON IMPLEMENTE LES OPTIONS DE LA REQUETTE e.g ORDER BY
            if(!table.isEmpty() && (this.db=this.connect())!=null){
                ResultSet rs=null;int count=0;
                String query="SELECT * "+((custom_select!=null && !custom_select.isEmpty())?custom_select:"")+" FROM "+table;
                if(pre_option!=null && !pre_option.isEmpty()){
                    query+=" "+pre_option;
                }
                /*RECUPERATION DES COLONNES DE LA TABLE FONCTION UTILISEE POUR LES ITERATIONS*/
                String[] keys = this.tables_colms.getOrDefault(table,null);
                List<String> args=new ArrayList<>();
                this.values="";
                if(where!=null && where.size()>0){
                    where.keySet().forEach((key_->{
                        // Operator suffixes work as in delete, for example {"id>":"5"} gives
                        // "id>?" bound to "5".
                        String key=key_;String operator=findOperators(key);
                        key=key.replaceAll(operator,"");
                        String value=!Componant.inArray(this.no_crypt,key)?AES.encrypt(where.get(key_)):where.get(key_);
                        /*At this level we have key,a value,and the operator */
                        if(!key.isEmpty()){
                            this.values+=(this.values.isEmpty()?"":" AND ")+key+(operator)+("?");
                            args.add(value);
                        }
                    }));
                }    
                if(!this.values.isEmpty()){
                    query+=" WHERE "+this.values;
                }
                if(option!=null && !option.isEmpty()){
                    query+=" "+option;
                }
                if(keys!=null){
                    try{
                        if(!query.isEmpty()){
                            try(PreparedStatement ps=this.db.prepareStatement(query)){
                                bindValues(ps,args);
                                rs=ps.executeQuery();
                                while(rs.next()){
                                    Map<String,String> current=new HashMap<>();
                                    for(int i=0;i<keys.length;i++){
                                        current.put(keys[i],!Componant.inArray(this.no_crypt,keys[i])?AES.decrypt(rs.getString(keys[i])):rs.getString(keys[i]));
                                    }
                                    // Adding at index count appends, so rows keep the order of the
                                    // result set.
                                    ans.add(count,current);count++;
                                }
                            }
                        }
                        // Any failure here, including from commit, is ignored, and the rows
                        // collected so far are returned.
                        this.db.commit();
                    }catch(Exception e){}
                }
            }
            return ans;
    }
    /**
     * Binds every value as a string, using JDBC's 1-based indexes in the order the placeholders
     * were appended.
     */
    private static void bindValues(PreparedStatement ps,List<String> args) throws SQLException{
        for(int i=0;i<args.size();i++){
            ps.setString(i+1,args.get(i));
        }
    }
    /**
     * Reads only the last two characters and keeps those that are =, > or <, in order. For
     * example, "id>=" gives ">=", "id<" gives "<" (from "d<"), and "HDate" or a one-character key
     * gives the default "=".
     */
    public static String findOperators(String text){
		String ops="",lastTwo=text.length()>=2?text.substring(text.length()-2):"";
		if(!lastTwo.isEmpty()){
			if(Componant.inArray(new String[]{"=",">","<"},lastTwo.charAt(0)+""))
				ops+=lastTwo.charAt(0);
			if(Componant.inArray(new String[]{"=",">","<"},lastTwo.charAt(1)+""))
				ops+=lastTwo.charAt(1);
                }
                return ops.isEmpty()?"=":ops;
    }
    /**
     * Returns MAX(id) for the table, or 0 when the table is empty, when no connection exists, or
     * when the query fails.
     */
    public int getLastId(String table){
        int lastId=0;this.db=this.connect();
        if(this.db!=null){
            try (var st=this.db.createStatement(); var rs=st.executeQuery("SELECT MAX(id) AS lstid FROM "+table)) {
                    while(rs.next()){
                        String idText=rs.getString("lstid");
                        // MAX(id) is NULL on an empty table
                        if(idText!=null){
                            lastId=Integer.parseInt(idText);
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
        }
        return lastId;
    }
}
