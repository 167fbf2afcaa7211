/*
 * Keeps a local SQLite database with five tables: scenarios the user has viewed or marked as
 * favorite, the user's own scenarios, the hole rectangles for each kind of scenario, and saved
 * creations. Both rectangle tables link to a scenario through id_scenario and a hole number, but
 * no foreign keys tie them together, so each delete or replace runs against one table only. Each
 * method opens its database through the helper and closes its cursor before returning. Scenarios
 * enter the Scenarios table through touchScenario or insertScenario, and only then can setFavorite
 * and isFavorite find them.
 */
package com.belberex.fih.common.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Rect;

import com.belberex.fih.common.model.Creation;
import com.belberex.fih.common.model.Scenario;

import java.util.ArrayList;

public class DataBaseHelper extends SQLiteOpenHelper {

   public static String databaseName = "fih.db";

   public DataBaseHelper(Context context) {
      // Schema version 11; raising it calls onUpgrade, which leaves the existing tables as they
      // are.
      super(context, databaseName, null, 11);
   }

   @Override
   public void onCreate(SQLiteDatabase db) {
      // id is unique, so each scenario has at most one row here; is_fav and is_mine default to 0.
      db.execSQL("CREATE TABLE Scenarios (id TEXT NOT NULL UNIQUE, title TEXT, filename TEXT, server TEXT, nickname TEXT, "
              + "date_folder TEXT, holes INTEGER, date_create NUMERIC, date_access NUMERIC, is_mine INTEGER NOT NULL DEFAULT 0, is_fav INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(id))");

      db.execSQL("CREATE TABLE Creations (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, path TEXT NOT NULL, date_create INTEGER NOT NULL)");

      db.execSQL("CREATE TABLE MyScenarios (scenarioId TEXT NOT NULL UNIQUE, numHoles INTEGER NOT NULL, "
              + "date_create NUMERIC NOT NULL, date_access NUMERIC, PRIMARY KEY(scenarioId))");

      // Hole numbers in this table start at 1, as saveMyScenarioRects writes them.
      db.execSQL("CREATE TABLE MyScenariosRect (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, id_scenario TEXT NOT NULL, "
              + "hole INTEGER NOT NULL, `left` INTEGER NOT NULL, `top` INTEGER NOT NULL, `right` INTEGER NOT NULL, `bottom` INTEGER NOT NULL )");

      db.execSQL("CREATE TABLE `ScenariosRect` ( `id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, `id_scenario` TEXT NOT NULL, `hole` INTEGER NOT NULL, `left` INTEGER, `top` INTEGER, `right` INTEGER, `bottom` INTEGER )");
   }

   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

   }


   /**
    * True when a Scenarios row with this id exists; the query reads only the id column.
    */
   public final boolean hasScenario(String id) {
      SQLiteDatabase db = getReadableDatabase();

      Cursor cursor = db.rawQuery("SELECT id FROM Scenarios WHERE id=?", new String[]{String.valueOf(id)});

      int numRows = cursor.getCount();

      cursor.close();

      return numRows > 0;
   }

   /**
    * Does nothing when the id is already stored, so saving a scenario twice keeps the first row
    * and its timestamps.
    */
   public void insertScenario(Scenario s) {
      SQLiteDatabase db = this.getWritableDatabase();

      Cursor cursor = this.getWritableDatabase().rawQuery("SELECT id FROM Scenarios WHERE id=?", new String[]{String.valueOf(s.scenarioId)});

      if (cursor.getCount() == 0) {
         ContentValues values = new ContentValues();
         values.put("id", s.scenarioId);
         values.put("title", s.scenarioTitle);
         values.put("filename", s.filename);
         values.put("server", s.server);
         values.put("nickname", s.nickname);
         values.put("date_folder", s.folder);
         values.put("holes", s.holes);
         // Both timestamps are set to the same current time in milliseconds; is_fav is left at its
         // default of 0.
         values.put("date_create", System.currentTimeMillis());
         values.put("date_access", System.currentTimeMillis());
         values.put("is_mine", s.isMine);

         db.insert("Scenarios", "id", values);
      }

      cursor.close();
   }

   /**
    * Removes the scenario and all of its rectangles from the user's own tables; the Scenarios
    * table is not touched.
    */
   public void deleteMyScenario(Scenario editScenario) {
      SQLiteDatabase db = this.getWritableDatabase();

      db.execSQL("DELETE FROM MyScenarios WHERE scenarioId=?", new Object[]{String.valueOf(editScenario.scenarioId)});
      db.execSQL("DELETE FROM MyScenariosRect WHERE id_scenario=?", new Object[]{String.valueOf(editScenario.scenarioId)});
   }

   /**
    * Either updates date_access on an existing row or inserts a new row, so afterwards the
    * scenario is always present in Scenarios.
    */
   public void touchScenario(Scenario scenario) {
      if (hasScenario(scenario.scenarioId)) {
         ContentValues values = new ContentValues();
         values.put("date_access", System.currentTimeMillis());

         getWritableDatabase().update("Scenarios", values, "id=?", new String[]{String.valueOf(scenario.scenarioId)});

      } else {
         insertScenario(scenario);
      }
   }

   public Rect getMyScenarioRect(String scenarioId, int numHole) {
      SQLiteDatabase db = this.getReadableDatabase();

      Rect result = null;

      // The hole number is concatenated as an int; scenarioId is bound. Returns null when no rect is
      // stored.
      Cursor cursor = db.rawQuery("SELECT left,top,right,bottom FROM MyScenariosRect WHERE id_scenario=? AND hole=" + numHole, new String[]{String.valueOf(scenarioId)});

      if (cursor.moveToNext()) {
         result = new Rect();

         result.left = cursor.getInt(0);
         result.top = cursor.getInt(1);
         result.right = cursor.getInt(2);
         result.bottom = cursor.getInt(3);
      }

      cursor.close();

      return result;
   }

   /**
    * Newest first by date_create; isMine is set to 1 because every row here is the user's own, and
    * no title or filename is stored for these.
    */
   public ArrayList<Scenario> getMyScenarios() {
      ArrayList<Scenario> scenarios = new ArrayList<>();

      SQLiteDatabase db = getReadableDatabase();
      Cursor cursor = db.rawQuery("SELECT * FROM MyScenarios ORDER BY date_create DESC", null);

      while (cursor.moveToNext()) {
         Scenario scenario = new Scenario();

         scenario.scenarioId = cursor.getString(cursor.getColumnIndex("scenarioId"));
         scenario.holes = cursor.getInt(cursor.getColumnIndex("numHoles"));
         scenario.dateAccess = cursor.getLong(cursor.getColumnIndex("date_access"));
         scenario.dateCreate = cursor.getLong(cursor.getColumnIndex("date_create"));
         scenario.isMine = 1;

         scenarios.add(scenario);
      }

      cursor.close();

      return scenarios;
   }

   /**
    * Reads the first row without checking that it exists, so the scenario must already be in
    * Scenarios.
    */
   public boolean isFavorite(String scenarioId) {

      SQLiteDatabase db = this.getReadableDatabase();

      Cursor cursor = db.rawQuery("SELECT is_fav FROM Scenarios WHERE id=?", new String[]{String.valueOf(scenarioId)});
      cursor.moveToNext();

      int isFav = cursor.getInt(cursor.getColumnIndex("is_fav"));
      cursor.close();

      return isFav == 1;
   }

   /**
    * Deletes all stored rectangles for the scenario and writes the list again; list element c
    * becomes hole c+1, so a list of 3 gives holes 1, 2 and 3.
    */
   public void saveMyScenarioRects(String scenarioId, ArrayList<Rect> scenarioRects) {
      SQLiteDatabase db = this.getWritableDatabase();

      db.delete("MyScenariosRect", "id_scenario=?", new String[]{String.valueOf(scenarioId)});

      for (int c = 0; c < scenarioRects.size(); c++) {
         Rect r = scenarioRects.get(c);
         ContentValues values = new ContentValues();
         values.put("id_scenario", scenarioId);
         values.put("hole", c + 1);
         values.put("left", r.left);
         values.put("top", r.top);
         values.put("right", r.right);
         values.put("bottom", r.bottom);
         db.insert("MyScenariosRect", "id", values);
      }
   }

   /**
    * Returns null when no row matches; is_fav is not read here, so isFav keeps the Scenario
    * default.
    */
   public Scenario getScenario(String scenarioId) {
      Scenario scenario = null;
      SQLiteDatabase db = this.getReadableDatabase();

      Cursor cursor = db.rawQuery("SELECT * FROM Scenarios WHERE id=?", new String[]{String.valueOf(scenarioId)});

      while (cursor.moveToNext()) {
         scenario = new Scenario();

         scenario.scenarioId = cursor.getString(cursor.getColumnIndex("id"));
         scenario.scenarioTitle = cursor.getString(cursor.getColumnIndex("title"));
         scenario.filename = cursor.getString(cursor.getColumnIndex("filename"));
         scenario.server = cursor.getString(cursor.getColumnIndex("server"));
         scenario.nickname = cursor.getString(cursor.getColumnIndex("nickname"));
         scenario.folder = cursor.getString(cursor.getColumnIndex("date_folder"));
         scenario.holes = cursor.getInt(cursor.getColumnIndex("holes"));
         scenario.isMine = cursor.getInt(cursor.getColumnIndex("is_mine"));
      }

      cursor.close();

      return scenario;
   }

   /**
    * Returns null when no rect is stored for that hole.
    */
   public Rect getScenarioRect(String scenarioId, int numHole) {
      SQLiteDatabase db = this.getReadableDatabase();

      Rect result = null;

      Cursor cursor = db.rawQuery("SELECT left,top,right,bottom FROM ScenariosRect WHERE id_scenario=? AND hole=" + numHole, new String[]{String.valueOf(scenarioId)});

      if (cursor.moveToNext()) {
         result = new Rect();

         result.left = cursor.getInt(0);
         result.top = cursor.getInt(1);
         result.right = cursor.getInt(2);
         result.bottom = cursor.getInt(3);
      }

      cursor.close();

      return result;
   }

   /**
    * Makes no existence check, so a second insert with the same scenarioId fails the UNIQUE
    * constraint and insert gives -1 without adding a row; date_access is left empty.
    */
   public void insertMyScenario(Scenario scenario) {
      SQLiteDatabase db = this.getWritableDatabase();

      ContentValues values = new ContentValues();
      values.put("scenarioId", scenario.scenarioId);
      values.put("numHoles", scenario.holes);
      values.put("date_create", scenario.dateCreate);
      db.insert("MyScenarios", "id", values);
   }

   /**
    * Replaces the stored rectangles for the scenario; element c is stored as hole c from index 1
    * upward, so for a list of 4 holes 1 to 3 are written and element 0 is never stored.
    */
   public void saveScenarioRects(String scenarioId, ArrayList<Rect> scenarioRects) {

      try {
         SQLiteDatabase db = this.getWritableDatabase();

         db.delete("ScenariosRect", "id_scenario=?", new String[]{String.valueOf(scenarioId)});

         for (int c = 1; c < scenarioRects.size(); c++) {
            Rect r = scenarioRects.get(c);

            ContentValues values = new ContentValues();

            values.put("id_scenario", scenarioId);
            values.put("hole", c);
            values.put("left", r.left);
            values.put("top", r.top);
            values.put("right", r.right);
            values.put("bottom", r.bottom);

            db.insert("ScenariosRect", "id", values);
         }

      }
      catch(IllegalStateException e){
         // An IllegalStateException is only printed; a delete that already ran stays done.
         e.printStackTrace();
      }

   }

   public boolean setFavorite(String scenarioId, int isFavBool) {
      SQLiteDatabase db = this.getWritableDatabase();
      ContentValues values = new ContentValues();

      values.put("is_fav", isFavBool);

      // SQLite table names are case-insensitive, so "scenarios" refers to Scenarios; the result is
      // false when no row has this id.
      return db.update("scenarios", values, " id= ?", new String[]{String.valueOf(scenarioId)}) > 0;
   }

   /**
    * id is assigned by AUTOINCREMENT, so the Creation's own id is not written.
    */
   public void insertCreation(Creation creation) {
      SQLiteDatabase db = this.getWritableDatabase();

      ContentValues values = new ContentValues();
      values.put("path", creation.path);
      values.put("date_create", creation.dateCreate);
      db.insert("Creations", "id", values);
   }

   /**
    * Newest first by date_create, each with the id the database assigned.
    */
   public ArrayList<Creation> getCreations() {
      ArrayList<Creation> creations = new ArrayList<>();

      SQLiteDatabase db = getReadableDatabase();
      Cursor cursor = db.rawQuery("SELECT * FROM Creations ORDER BY date_create DESC", null);

      while (cursor.moveToNext()) {
         Creation creation = new Creation();
         creation.id = cursor.getInt(cursor.getColumnIndex("id"));
         creation.path = cursor.getString(cursor.getColumnIndex("path"));
         creation.dateCreate = cursor.getLong(cursor.getColumnIndex("date_create"));

         creations.add(creation);
      }

      cursor.close();

      return creations;
   }

   public void deleteCreation(Creation creation) {
      SQLiteDatabase db = this.getWritableDatabase();

      // The integer id is concatenated into the statement; a missing id deletes nothing.
      db.execSQL("DELETE FROM Creations WHERE id=" + creation.id);
   }

   /**
    * Returns null when the scenario is not among the user's own.
    */
   public Scenario getMyScenario(String scenarioId) {
      Scenario scenario = null;

      SQLiteDatabase db = getReadableDatabase();
      Cursor cursor = db.rawQuery("SELECT * FROM MyScenarios WHERE scenarioId=?", new String[]{String.valueOf(scenarioId)});

      while (cursor.moveToNext()) {
         scenario = new Scenario();

         scenario.scenarioId = cursor.getString(cursor.getColumnIndex("scenarioId"));
         scenario.holes = cursor.getInt(cursor.getColumnIndex("numHoles"));
         scenario.dateAccess = cursor.getLong(cursor.getColumnIndex("date_access"));
         scenario.dateCreate = cursor.getLong(cursor.getColumnIndex("date_create"));
         scenario.isMine = 1;
      }

      cursor.close();

      return scenario;
   }

   /**
    * Only rows with is_fav = 1, newest first by date_create and not by last access; the list holds
    * Scenario objects typed as Object.
    */
   public ArrayList<Object> getFavorites() {
      ArrayList<Object> FavoritesList = new ArrayList<>();

      SQLiteDatabase db = getReadableDatabase();
      Cursor cursor = db.rawQuery("SELECT * FROM Scenarios WHERE is_fav=1 ORDER BY date_create DESC", null);

      while (cursor.moveToNext()) {
         Scenario scenario = new Scenario();

         scenario.scenarioId = cursor.getString(cursor.getColumnIndex("id"));
         scenario.scenarioTitle = cursor.getString(cursor.getColumnIndex("title"));
         scenario.filename = cursor.getString(cursor.getColumnIndex("filename"));
         scenario.server = cursor.getString(cursor.getColumnIndex("server"));
         scenario.nickname = cursor.getString(cursor.getColumnIndex("nickname"));
         scenario.folder = cursor.getString(cursor.getColumnIndex("date_folder"));
         scenario.holes = cursor.getInt(cursor.getColumnIndex("holes"));
         scenario.isMine = cursor.getInt(cursor.getColumnIndex("is_mine"));
         scenario.isFav = cursor.getInt(cursor.getColumnIndex("is_fav"));

         FavoritesList.add(scenario);
      }

      cursor.close();

      return FavoritesList;
   }
}
