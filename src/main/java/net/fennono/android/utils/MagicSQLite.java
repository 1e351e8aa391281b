/*
 * Creates and upgrades a SQLite database from two SQL scripts supplied at construction, each run
 * as a series of statements split on semicolons. The framework calls onCreate when the file is new
 * and onUpgrade when the stored version differs. The upgrade runs the cleanup script and then
 * rebuilds with the setup script.
 */
package net.fennono.android.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MagicSQLite extends SQLiteOpenHelper {
	private String setupSQL = null;
	private String cleanupSQL = null;
	public MagicSQLite(Context context, String name, int version, String initSQL, String cleanSQL) {
		super(context, name, null, version);
		setupSQL = initSQL;
		cleanupSQL = cleanSQL;
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		if (this.setupSQL != null) {
			// Because the script is split on ';', no statement may contain a semicolon of its own;
			// blank pieces, such as whitespace after the last ';', are skipped.
			String [] cmds = this.setupSQL.split(";");
			for (int i=0; i<cmds.length; i++) {
				if (!cmds[i].trim().equals("")) {
					db.execSQL(cmds[i]);
				}				
			}
		}
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// With no cleanup script, an upgrade changes nothing.
		if (this.cleanupSQL != null && oldVersion != newVersion) {
			String [] cmds = this.cleanupSQL.split(";");
			for (int i=0; i<cmds.length; i++) {
				if (!cmds[i].trim().equals("")) {
					db.execSQL(cmds[i]);
				}				
			}
			this.onCreate(db);
		}
	}
	
	/**
	 * Both open the database on first use, which triggers onCreate or onUpgrade.
	 */
	public SQLiteDatabase toGet() {
		return this.getReadableDatabase();
	}
	public SQLiteDatabase toSet() {
		return this.getWritableDatabase();
	}
	
}
