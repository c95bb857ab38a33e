/*
 * Keeps a local SQLite table of server messages and hands them out grouped into tabs by message
 * type. The constructor runs one full sync: it loads or stores the application id and user name in
 * the default shared preferences, pulls new messages through ServerRequestCallback into the table,
 * prunes expired and older feedback and poll rows, rebuilds listTabElement and advances the stored
 * last message id. All state is static, so later calls such as getListTabElement, deleteMessage
 * and deleteAllMessage depend on db, databaseName and settings having been set by that constructor
 * first. Each database step opens the helper before its work and closes it afterwards.
 */
package com.valterix.message.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valterix.message.htmlclient.ServerRequestCallback;
import com.valterix.trace.ExceptionHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class MessageDataSetter {

    /**
     * Shared by the constructor and putDataFromServerToDB; the editor is committed after each
     * batch of writes.
     */
    static SharedPreferences settings;
    static SharedPreferences.Editor settEditor;

    // _newMess Preferences - [tabType]_newMess
    // example - system_newMess, advertise_newMess, world_newMess
    public static final String PREF_NEW_MESS ="_newMess"; // Using with others Key Message e.g theType+PREF_NEW_MESS
    public static final String PREF_APP_ID ="applicationID_new";
    public static final String PREF_USER_NAME ="userName";
    public static final String PREF_LAST_MESS_ID = "lastMessID";
    public static final String PREF_REPLACE_STR="replString"; // Keyname replace String
    public static final String PREF_HAVE_EVER_READ="haveEverRead";


    /**
     * Set by readData to the highest messid found in the local table, or to 0 when the table is
     * empty or reading failed.
     */
    static private long maxIDfromServer=0;
    /**
     * Loaded in the constructor from PREF_LAST_MESS_ID, falling back to the lastMessIDDefault
     * argument when nothing is stored yet.
     */
    static private long lastMessIDSaved=0;
    /**
     * Becomes true as soon as the server callback has the message-received type, even if parsing
     * that payload later fails.
     */
    static public boolean isHasNewMess=false;
    /**
     * Refreshed after every write path (sync, pruning, single and per-type deletes) from
     * DBAdapter.isEmpty.
     */
    public static boolean isDBEmpty=true;
    
    // !!! ADD TYPE HERE !!!
    public static final String DEFAULT_TABS = "system,world,poll,feedback";
    

    private static DBAdapter db;

    public static ServerRequestCallback servReqCall;

    static private Context myContext;

    private static String databaseName;
    private static int applicationID;
    private static String userName;

    /**
     * Rebuilt from scratch by each readData call; tab order follows the first appearance of each
     * type in cursor order.
     */
    private static ArrayList<TabElement> listTabElement;

    public static final boolean DEBUG = false;
    public static final String LOG = "DATA DEBUG";

    //------------------------------------------------------------------------------------
    public MessageDataSetter(Context cont, int aID, String uName, long lastMessIDDefault) {

        // Any exception during the sync resets both flags, so callers see no new messages and an
        // empty store, and the error is reported.
        try {
            // Register Exception Handler
            myContext = cont;
            ExceptionHandler.register(myContext);

            // Get SettingShare Preference File & its Keys
            settings = PreferenceManager.getDefaultSharedPreferences(myContext);
            settEditor = settings.edit();
            // Stored preference values win over the arguments, so aID and uName only take effect
            // on the first run.
            applicationID = settings.getInt(PREF_APP_ID,aID);
            userName = settings.getString(PREF_USER_NAME,uName);
            lastMessIDSaved = settings.getLong(PREF_LAST_MESS_ID, lastMessIDDefault);
            // Must be set before new DBAdapter below, because DBHelper reads databaseName when it
            // is built.
            databaseName = applicationID + ".db";

            // Put data to xml sharePref
            settEditor.putInt(PREF_APP_ID, applicationID);
            settEditor.putString(PREF_USER_NAME, userName);
            settEditor.commit();

            // Data Set Database
            db = new DBAdapter(myContext);
            // The order matters: new rows are inserted first, then pruning runs on the combined
            // table, then readData computes maxIDfromServer for the comparison below.
            putDataFromServerToDB();
            // Pruning is skipped when the table is empty, since checkAndClearDB would find nothing
            // to delete.
            if (!isDBEmpty)
                checkAndClearDB();
            readData();
            myLog("LIST TAB after Read -" + listTabElement);
            myLog("Last Saved Mess="+lastMessIDSaved);
            myLog("max Number From Server="+maxIDfromServer);
            // The stored id only moves forward: with 40 saved and a highest local messid of 45, 45
            // is written; with 50 saved it stays at 50.
            if (lastMessIDSaved<maxIDfromServer) {
                settEditor.putLong(PREF_LAST_MESS_ID, maxIDfromServer);
                settEditor.commit();
                myLog("NEW max Number="+maxIDfromServer);
            }

            // Commite
            settEditor.commit();
        }
        catch (Exception e) {
                isHasNewMess = false;
                isDBEmpty = true;
                ExceptionHandler.submitInternalErrorReport(e);
            }
        }

    /**
     * Rereads the table on every call, so the list reflects any deletes made since the constructor
     * ran.
     */
    public static ArrayList<TabElement> getListTabElement() {
        readData();
        return listTabElement;
    }


    //----- Private Method ---------------//
   void putDataFromServerToDB() {

        // The database stays open for the whole method; errors from checkNewMessage are not caught
        // here and reach the constructor's handler.
        db.open();
        isHasNewMess = false;
        servReqCall = new ServerRequestCallback();
        servReqCall.checkNewMessage(myContext);

        // Only a callback of TYPE_MESSAGE_RECEIVED is parsed and stored. Any other type just refreshes isDBEmpty.
        if (servReqCall.getType()==ServerRequestCallback.TYPE_MESSAGE_RECEIVED) {
            try{
                isHasNewMess = true;
                // The server response arrives as a string and is turned back into UTF-8 bytes
                // because Parser reads from an InputStream.
                InputStream is = new ByteArrayInputStream(servReqCall.getServerCallback().getBytes("UTF-8"));
                Parser dpa = new Parser(is);
                ArrayList<TabElement> listTabEl = dpa.getTabs();
                if ((listTabEl != null) && (listTabEl.size() != 0)) {
                    for (TabElement el : listTabEl) {
                        for (Message ms : el.getMessage()) {
                            db.insertRow(ms);
                            // A message of type "world" sets "world_newMess" to true; this happens
                            // for each parsed message, also when insertRow returned -1 for an
                            // existing messid.
                            String key = ms.getType().concat(PREF_NEW_MESS);
                            settEditor.putBoolean(key, true);
                        }
                    }
                    // done creating message
                    settEditor.commit();
                }
            }
            catch (Throwable e) {
                // The report bundles user name, application id and the raw XML received, so the
                // failing payload can be inspected.
                StringBuilder errMess = new StringBuilder("");
                errMess.append("[UserName="+userName+"]\n");
                errMess.append("[ApplicationID="+applicationID+"]\n");
                errMess.append("[XML RECEIVED="+servReqCall.getServerCallback()+"]\n");
                myLog(errMess.toString());
                isDBEmpty=db.isEmpty();
                ExceptionHandler.submitInternalErrorReport(
                        new RuntimeException(errMess.toString(), e));
            }
        }
        // Refreshed on every path, including when the server had no new messages.
        isDBEmpty=db.isEmpty();
        db.close();
    }


    /**
     * Reads every row, rebuilds listTabElement grouped by type and records the highest messid in
     * maxIDfromServer.
     */
    public static void readData() {
       long mID=0;
       Cursor curs=null;
        // A fresh list each call, so tabs whose rows were all deleted disappear.
        listTabElement = new ArrayList<TabElement>();
        try {
            db.open();
            curs = db.getAllRows();
            if (curs != null && curs.getCount() != 0) {
                ArrayList<Message> allMess = new ArrayList<Message>();
                ArrayList<String> tabsName = new ArrayList<String>();
                if (curs.moveToFirst()) {
                    do {
                        long id = curs.getLong(curs.getColumnIndex(DBAdapter.KEY_MESS_ID_ROWID));
                        String type = curs.getString(curs.getColumnIndex(DBAdapter.KEY_TYPE));
                        String date = curs.getString(curs.getColumnIndex(DBAdapter.KEY_DATE));
                        long expired = curs.getLong(curs.getColumnIndex(DBAdapter.KEY_EXPIRED));
                        String sender = curs.getString(curs.getColumnIndex(DBAdapter.KEY_SENDER));
                        String body = curs.getString(curs.getColumnIndex(DBAdapter.KEY_BODY));
                        String html = curs.getString(curs.getColumnIndex(DBAdapter.KEY_HTML));
                        String multi = curs.getString(curs.getColumnIndex(DBAdapter.KEY_MULTIONE));
                        String drop = curs.getString(curs.getColumnIndex(DBAdapter.KEY_DROPDOWN));
                        allMess.add(new Message(id, type, date, expired, sender, body, html,multi,drop));
                        if (!tabsName.contains(type))
                            tabsName.add(type);
                        if (id>mID)
                            mID=id;
                    } while (curs.moveToNext());
                }
                curs.close();
                curs=null;
                // Groups in a second pass: rows typed world, system, world give tabs [world with 2
                // messages, system with 1].
                for (String tn : tabsName) {
                    ArrayList<Message> mess = new ArrayList<Message>();
                    for (Message m : allMess) {
                        if (m.type.equals(tn))
                            mess.add(m);
                    }
                    listTabElement.add(new TabElement(tn, mess));
                }
            }
            db.close();
        }
        catch (Throwable e) {
            StringBuilder errMess = new StringBuilder();
            StackTraceElement[] ste=e.getStackTrace();
            for (int i=0;i<ste.length;i++){
                errMess.append(ste[i].toString()+"\n");
            }
            errMess.append("[UserName="+userName+"]\n");
            errMess.append("[ApplicationID="+applicationID+"]\n\n\n");
            myLog(errMess.toString());
            ExceptionHandler.submitInternalErrorReport(
                    new RuntimeException(errMess.toString(), e));
            if (listTabElement!=null)
                listTabElement.clear();
            mID=0;
        }
        finally{
            if(curs!=null)
                try {curs.close();}catch (Throwable e) {}
            try {db.close();} catch (Throwable e) {}
        }
        maxIDfromServer=mID;
   }


    void checkAndClearDB() {
        // Milliseconds since the epoch, the same unit Parser stores in the expired column.
        long now= System.currentTimeMillis();
        ArrayList<Long> expMess = new ArrayList<Long>();

        db.open();
        Cursor curs = db.getAllRows();
        long prevIDfeed=0;
        long prevIDpoll=0;
        if (curs.moveToFirst()) {
            do {
                // getting all expired message
                long exp = curs.getLong(curs.getColumnIndex(DBAdapter.KEY_EXPIRED));
                // An expiry of 0 means the message never expires.
                if (exp!=0 && exp<now) {
                    expMess.add(curs.getLong(curs.getColumnIndex(DBAdapter.KEY_MESS_ID_ROWID)));
                }
                // getting All feedback message except the last feedback
                String tabType= curs.getString(curs.getColumnIndex(DBAdapter.KEY_TYPE));
                // Only the last feedback row in cursor order survives: for feedback ids 5, 8, 12,
                // ids 5 and 8 are queued and 12 is kept.
                if (tabType.equalsIgnoreCase("feedback")) {
                    if (prevIDfeed!=0)
                        expMess.add(prevIDfeed);
                    prevIDfeed = curs.getLong(curs.getColumnIndex(DBAdapter.KEY_MESS_ID_ROWID));
                }
                // getting All poll message except the last poll
                if (tabType.equalsIgnoreCase("poll")) {
                    if (prevIDpoll!=0)
                        expMess.add(prevIDpoll);
                    prevIDpoll = curs.getLong(curs.getColumnIndex(DBAdapter.KEY_MESS_ID_ROWID));
                }
            } while (curs.moveToNext());
        }
        curs.close();

        myLog("Delete Expired Message-"+expMess.toString());

        // Deletes run after the cursor is closed; an id queued twice (expired and superseded) is
        // simply deleted again with no effect.
        for (long ex : expMess) {
            db.deleteRow(ex);
        }
        isDBEmpty = db.isEmpty();
        db.close();
    }

    // Public Method
    public static void deleteMessage(long messID) {
        db.open();
        db.deleteRow(messID);
        isDBEmpty = db.isEmpty();
        db.close();
    }

    public static void deleteAllMessage(String type) {
        db.open();
        // Removes every row whose type column equals the given type, i.e. a whole tab.
        db.deleteTab(type);
        isDBEmpty = db.isEmpty();
        db.close();
    }

    // Mylog
   static void myLog(String msg) {
       // Writes to the Android log only when DEBUG is true.
       if (DEBUG) {
        Log.i(LOG, "--- "+msg+" ---");
       }
   }

 //------------------------------Sub Class---------------------------------------------//
   static class DBAdapter {

       // Header of table Atrribute
       public static final String KEY_MESS_ID_ROWID = "messid";
       public static final String KEY_TYPE = "type";
       public static final String KEY_DATE = "date";
       public static final String KEY_EXPIRED = "expired";
       public static final String KEY_SENDER = "sender";
       public static final String KEY_BODY = "body";
       public static final String KEY_HTML = "html";
       public static final String KEY_MULTIONE = "multichoice";
       public static final String KEY_DROPDOWN = "dropdown";

       // Database fields
       private static final String DATABASE_TABLE = "messages";

       // SQL Queries
       private static String DB_Create_Mess;

       /**
        * Set by open; close closes it through the helper, so each open must precede any query.
        */
       private SQLiteDatabase db;

       //Database Helper
       private DBHelper dbHelper;

       //Context for database
       private final Context context;

       // Variabel for logging
       private static final String TAG = "DBAdapter";
       private static final int DATABASE_VERSION = 1;

       /*================================
        * Inner class for database helper
        *===============================*/
       private static class DBHelper extends SQLiteOpenHelper {

           DBHelper(Context cont) {
               // The file name comes from MessageDataSetter.databaseName, giving one database per
               // application id.
               super(cont, MessageDataSetter.databaseName, null, DATABASE_VERSION);
           }

           @Override
           public void onCreate(SQLiteDatabase db) {
               db.execSQL(DB_Create_Mess);


           }

           @Override
           public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
               Log.w(TAG, "Upgrading database from version " + oldVersion
                       + " to " + newVersion + ", which will destroy all old data");
               // A version change drops the table and every stored message before recreating it.
               db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
               // Delete all messages
               onCreate(db);
           }
       }

       // Database Adapter constructor
        public DBAdapter(Context ctx)
        {
            this.context = ctx;
            dbHelper = new DBHelper(ctx);
            // Only messid carries a type and a primary key; SQLite accepts the other untyped
            // columns, and the key makes a second insert of the same messid fail.
            DB_Create_Mess="create table " + DATABASE_TABLE +" ("+
                    KEY_MESS_ID_ROWID+" long primary key, " +
                    KEY_TYPE +", " +
                    KEY_DATE +", " +
                    KEY_EXPIRED +", " +
                    KEY_SENDER+", " +
                    KEY_BODY +", " +
                    KEY_HTML+", " +
                    KEY_MULTIONE+", " +
                    KEY_DROPDOWN+");";
        }

        //--Open the database--
        public DBAdapter open() throws SQLException
        {
            db = dbHelper.getWritableDatabase();
            return this;
        }
        //---close the database---
        public void close()
        {
            dbHelper.close();
        }

        //---insert a row into the database---
        public long insertRow(Message rowMess) {

            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_MESS_ID_ROWID, rowMess.getId());
            initialValues.put(KEY_TYPE, rowMess.getType());
            initialValues.put(KEY_DATE, rowMess.getDate());
            initialValues.put(KEY_EXPIRED, rowMess.getExpired());
            initialValues.put(KEY_SENDER, rowMess.getSender());
            initialValues.put(KEY_BODY, rowMess.getBody());
            initialValues.put(KEY_HTML, rowMess.getHtmlCode());
            initialValues.put(KEY_MULTIONE, rowMess.getMultiChoice());
            initialValues.put(KEY_DROPDOWN, rowMess.getDropDown());
            // Returns the new row id, or -1 when the insert was rejected, for example for a messid
            // already stored.
            long ret=-1;
            try {
                // if messid already exist, throw sql error
               ret=db.insertOrThrow(DATABASE_TABLE, null, initialValues);
            }
            catch (SQLException e) {}

            return ret;
        }

        //---deletes a particular row based on ID---
        public boolean deleteRow(long rowId)
        {
            // Same expiry rule as checkAndClearDB: rows with a non-zero expiry earlier than now
            // are removed.
            String where = KEY_MESS_ID_ROWID + "=" + rowId;
            return db.delete(DATABASE_TABLE, where, null) > 0;
        }

        //---deletes a particular row---
        public boolean deleteRow(Message rowMess)
        {
            return deleteRow(rowMess.getId());
        }

        //---deletes tab based on type---
        public boolean deleteTab(String tabType) {
            String where = KEY_TYPE + " =?";
            return db.delete(DATABASE_TABLE, where, new String[] {tabType}) > 0;
        }

        //---deletes expired message---
        public boolean deleteExpired() {
            long d= System.currentTimeMillis();
            // The where clause is built by concatenating the current time in milliseconds.
            String where = KEY_EXPIRED + " <> 0 AND " +  KEY_EXPIRED +" < "+ d;
            return db.delete(DATABASE_TABLE, where, null) > 0;
        }

        //---retrieves all the rows of certain type---
        public Cursor getAllRows(String type) {
            Cursor mCursor= db.query(DATABASE_TABLE, null,
                    KEY_TYPE + "=?",
                    new String[] {type}, null, null, null);
            return mCursor;
        }

        //---retrieves all the rows---
        public Cursor getAllRows() {
            Cursor mCursor= db.query(DATABASE_TABLE, null,
                    null,
                    null, null, null, null);
            return mCursor;
        }


        //---retrieves a particular row---
        public Cursor getRow(long rowId) throws SQLException
        {
            // The cursor is moved to its first row so callers can read it directly; with no match
            // it stays past the end.
            Cursor mCursor = db.query(true, DATABASE_TABLE, null,
                    KEY_MESS_ID_ROWID + "='" + rowId + "'",
                    null, null, null, null, null);
            if (mCursor != null) {
                mCursor.moveToFirst();
            }
            return mCursor;
        }

        //---updates a particular row---
        public boolean updateRow(Message rowMess) throws SQLException
        {
            // The expired column is not written, so an update keeps the stored expiry.
            ContentValues args = new ContentValues();
            args.put(KEY_MESS_ID_ROWID, rowMess.getId());
            args.put(KEY_TYPE, rowMess.getType());
            args.put(KEY_DATE, rowMess.getDate());
            args.put(KEY_SENDER, rowMess.getSender());
            args.put(KEY_BODY, rowMess.getBody());
            args.put(KEY_HTML,rowMess.getHtmlCode());
            args.put(KEY_MULTIONE, rowMess.getMultiChoice());
            args.put(KEY_DROPDOWN, rowMess.getDropDown());
            return db.update(DATABASE_TABLE, args,
                    KEY_MESS_ID_ROWID + "='" + rowMess.getId() + "'", null) > 0;
        }

        public boolean isEmpty() {
            // Also reports empty when the query throws.
            boolean ret=true;
            try {
            Cursor c = db.query(DATABASE_TABLE, null, null, null, null, null, null);
                if (c != null && c.getCount() != 0)
                    ret=false;
                if (c != null)
                    c.close();
            }
            catch (Exception e) {
            }
            return ret;
        }

    }

}
