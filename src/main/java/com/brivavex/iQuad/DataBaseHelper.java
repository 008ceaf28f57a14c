package com.brivavex.iQuad;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

// Creates the DTC database on first run from the code list shipped in assets
public class DataBaseHelper {

	private static final String DB_NAME = "DTCDB.sqlite";
	private static final String DTC_ASSET = "dtc_codes.txt";

	private final Context myContext;

	public DataBaseHelper(Context context) {
		myContext = context;
	}

	public void createDataBase() throws IOException {
		File dbFile = myContext.getDatabasePath(DB_NAME);
		if (dbFile.exists()) {
			return;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(myContext.getAssets().open(DTC_ASSET), "UTF-8"));
		SQLiteDatabase db = myContext.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		boolean created = false;
		try {
			db.execSQL("CREATE TABLE dtc (_id INTEGER PRIMARY KEY, code TEXT, description TEXT)");
			String line;
			while ((line = reader.readLine()) != null) {
				int tab = line.indexOf('\t');
				if (tab > 0) {
					db.execSQL("INSERT INTO dtc (code, description) VALUES (?, ?)", new Object[] { line.substring(0, tab), line.substring(tab + 1) });
				}
			}
			created = true;
		} finally {
			reader.close();
			db.close();
			// a partial database would be taken as complete on the next run
			if (!created) {
				myContext.deleteDatabase(DB_NAME);
			}
		}
	}
}
