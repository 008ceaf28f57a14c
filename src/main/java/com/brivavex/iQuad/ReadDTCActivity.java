/*
 * Lists diagnostic trouble codes read from the connected device, each with a description from a
 * local SQLite table. `onCreate` first loads the table's second and third columns into `dtcInfo`
 * as code-to-text pairs. It then fetches AID 224 and AID 225 through the chat service, decodes
 * each with its formatter, and interleaves the two code lists for display. The adapter looks up
 * each code in `dtcInfo`, falling back to "No Info".
 */
package com.brivavex.iQuad;

import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivavex.iQuad.AVFormatter.AVDTCData224;
import com.brivavex.iQuad.AVFormatter.AVDTCFormatter224;
import com.brivavex.iQuad.AVFormatter.AVDTCFormatter225;
import com.brivavex.iQuad.AVFormatter.AVFormatterData;

import java.util.ArrayList;
import java.util.HashMap;

public class ReadDTCActivity extends ListActivity {

  Context context;
  HashMap<String, String> dtcInfo = new HashMap<String, String>();
  ArrayList<Object> dtcCodes = new ArrayList<Object>();
  ArrayList<Object> codes224;
  ArrayList<Object> codes225;
  
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
     super.onCreate(savedInstanceState);
     setContentView(R.layout.mainmenu);
     context = this;
     TextView textTitle = (TextView) this.findViewById(R.id.menu_title);
     textTitle.setText("DTC Codes");
     // open the database
  	 SQLiteDatabase db = this.openOrCreateDatabase("DTCDB.sqlite", MODE_PRIVATE, null);
     // The table is copied into memory before the database closes, so the adapter needs no open
     // cursor.
     Cursor cursor = db.query("dtc", null, null, null, null, null, null);
     cursor.getCount();
     LogCursorInfo(cursor);
     cursor.close();
     db.close();
     // step 1 Get Number of DTCs
     byte[] avData224 = MainActivity.mChatService.getAID(224);
     AVDTCFormatter224 avform224 = new AVDTCFormatter224();
     Log.e("iQuadDebug", String.format("DTCCodes: %d", avData224[2]));
     AVFormatterData af224 = avform224.dataFromAV(avData224);
     // step 2 get the codes
     byte[] avData225 = MainActivity.mChatService.getAID(225);
     // The first byte is treated as a length. For example, 7 gives (7-1)/2 = 3.
     int codes = (avData225[0] - 1)/2;
     Log.e("iQuadDebug", String.format("Codes %d", codes));
     AVDTCFormatter225 avform225 = new AVDTCFormatter225();
     AVFormatterData af225 = avform225.dataFromAV(avData225);
     codes224 = ((AVDTCData224) af224.additionalData).DTCData;
     codes225 = ((ArrayList<Object>) af225.additionalData);
     // Alternates entries from the two lists until both are used up. For example, [A,B,C] and [X]
     // give A,X,B,C.
     for (int i = 0; i < Math.max(codes224.size(), codes225.size()); i++)
     {
    	 if (i < codes224.size())
    		 dtcCodes.add(codes224.get(i));
    	 if (i < codes225.size())
    		 dtcCodes.add(codes225.get(i));
     }
	 
   	setListAdapter(new DTCInfoAdapter(this, dtcCodes));
   	
  } // end public void onCreate
  
  @Override
  protected void onPause() {
      super.onPause();
      QuadActivity.activityPaused();
  }

  @Override
  protected void onResume() {
      super.onResume();
      QuadActivity.activityResumed();	    
  }

  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) 
  {
	if (keyCode == KeyEvent.KEYCODE_BACK) {
    	Log.d("iQuadDebug", "Back from Settings!");

		this.setResult(RESULT_CANCELED);
        finish();
        return true;
	}

	return super.onKeyDown(keyCode, event);
  }

  public void LogCursorInfo(Cursor cursor)
  {
	  // A later row with the same code replaces an earlier one's description.
	  for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
	  {
		  dtcInfo.put(cursor.getString(1), cursor.getString(2));
	  }
  }
  
  private class DTCInfoAdapter extends ArrayAdapter<Object> {
	    
	    Context context = null;
	    ArrayList<Object> dtcList = null;

	    public DTCInfoAdapter(Context ctx, ArrayList<Object> codes)
	    {
	      super(ctx, android.R.layout.simple_list_item_1, codes);
		  dtcList = codes;
		  context = ctx;
	    }

	    @Override
	    public int getCount()
		{
			return dtcList.size();
		}
		
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    { 
	      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      convertView = inflater.inflate(R.layout.selection_cell, null);
	      TextView label = (TextView) convertView.findViewById(R.id.setting_name);
	      View tNum = convertView.findViewById(R.id.setting_value);
	      tNum.setVisibility(View.GONE);
	      String dtcDesc = "No Info";
	      // A match occurs only when a list entry equals a stored key. Any other entry shows "No
	      // Info".
	      if (dtcInfo.containsKey(dtcList.get(position)))
	    	  dtcDesc = dtcInfo.get(dtcList.get(position));
	      label.setText(String.format("%s: %s", dtcList.get(position), dtcDesc));
	      label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
	      ImageView imageView = (ImageView) convertView.findViewById(R.id.setting_state);
	      imageView.setImageResource(R.drawable.checkmark);
	      // The checkmark view is kept in the layout but hidden, so rows show text only.
	      imageView.setVisibility(View.INVISIBLE);
	      return convertView;
	    }
	    
	} // end private class DTCInfoAdapter
  
}
