/*
 * Shows a list of either note file names or saved voice commands, then slowly scrolls it back and
 * forth. onCreate picks the themed layout and reads the boolean "Mode" extra, where true or absent
 * means notes. It fills the ListView through CustomShowAdapter, then records the last row index
 * for the scroller. While the activity is resumed, a CountDownTimer ticks every 40 ms and moves
 * the scroll target by one row every ten ticks, turning around at the first and last row. A static
 * reference to the latest instance lets close() finish it from elsewhere.
 */
package com.lorrarix.smartvoiceassistant.views.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ListView;

import com.lorrarix.smartvoiceassistant.ApplicationSVA;
import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.model.ObjectCommand;
import com.lorrarix.smartvoiceassistant.service.database.DbHandler;
import com.lorrarix.smartvoiceassistant.views.adapters.CustomShowAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ActivityShow extends AppCompatActivity{
	
	/**
	 * Set in each onCreate to the newest instance; close() finishes whichever instance is stored,
	 * and nothing here clears the reference on destroy.
	 */
	private static ActivityShow instance = null;
	private ListView listView;
	/**
	 * +1 scrolls down and -1 up; onTick flips it at the ends of the list.
	 */
	private int scrollDirection = 1;
	private int scrollPosition = 0;
	/**
	 * Counts timer ticks; the position advances when it reaches 10, so one row takes ten 40 ms
	 * ticks, about 400 ms.
	 */
	private int scrollTick = 1;
	/**
	 * Index of the last row, adapter count minus 1; stays 0 when no adapter was set.
	 */
	private int maxScrollPosition;
	private CountDownTimer scrollTimer;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //change theme's
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // With the dark flag set, the dark list layout is used, the action bar turns grey and,
        // from API 21, the status bar turns black; otherwise the plain list layout is used.
        if(sp.getBoolean("pref_key_theme_dark", false) == true){
			setContentView(R.layout.dark_list);
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.grey));
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				getWindow().setStatusBarColor(Color.BLACK);
			}
		} else {
			setContentView(R.layout.list);
		}
        
        instance = this;
      
       
        listView = (ListView) findViewById(R.id.listNotes);
        
        Intent i = getIntent();
        
        // A missing extra defaults to true, so the notes list is shown by default.
        if(i.getBooleanExtra("Mode", true)){
        	setTitle(R.string.layout_activity_notes_title);
        	showNotes();        	
        }else{
        	setTitle(R.string.layout_activity_commands_title);
        	showCommands();
        }
        
        // If showNotes failed, no adapter was set, getAdapter() returns null, and the exception is
        // caught here, leaving maxScrollPosition at 0.
        try{
	        //scroll down gradually
			maxScrollPosition = listView.getAdapter().getCount() - 1;
        }catch(Exception e){
        	Log.d("scroll", "unable to scroll");
        }
    }
	
	@Override
	public void onResume(){
		super.onResume();
		
		// A new timer is built on every resume and runs for 1,000,000 ms; onFinish restarts it, so
		// scrolling continues until onPause cancels it.
		scrollTimer = new CountDownTimer(1000000, 40) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				// Scrolls toward the current target on each tick, then checks the ends: at
				// maxScrollPosition the direction becomes -1, at 0 it becomes +1. With 3 rows (max
				// 2) the target goes 0, 1, 2, 1, 0 and so on, one step every 400 ms.
				listView.smoothScrollToPosition(scrollPosition);
				
				if(scrollPosition == maxScrollPosition)
					scrollDirection = -1;
				else if(scrollPosition == 0)
					scrollDirection = 1;
				
				if(scrollTick == 10){
					scrollPosition = scrollPosition +scrollDirection;
					scrollTick = 0;
				}
				
				scrollTick++;
				Log.d("scroll", "b: " + scrollPosition + "/" +millisUntilFinished + "/" + maxScrollPosition);
			}
			
			@Override
			public void onFinish() {
				this.start();
			}
		}.start();
		
		ApplicationSVA.setTrackerScreen(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
		// Stops the ticking while the activity is not visible; scrollPosition is kept, and the
		// next onResume builds a new timer from there.
		scrollTimer.cancel();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
    
    /**
     * Finishes the most recently created instance; any exception, including a null instance before
     * the first onCreate, is swallowed.
     */
    public static void close(){
    	try{
    		instance.finish();
    	}catch(Exception e){
    	}
    }
	

	public void showNotes(){
		try{
		ArrayList<String> names = new ArrayList<String>();
		
        // Notes are the file names in SmartVoiceAssistant/notes under external storage; if that
        // directory is missing or unreadable, listFiles returns null, files.length throws, and the
        // catch leaves the list without an adapter.
        String ExternalStorageDirectoryPath = Environment.getExternalStorageDirectory().getPath();
        String targetPath = ExternalStorageDirectoryPath + "/SmartVoiceAssistant/notes";
        Log.d("Files", "Path: " + targetPath);
        File targetDirector = new File(targetPath);
        
        File[] files = targetDirector.listFiles();
        Log.d("Files", "Size: "+ files.length);
        for (int i = 0; i < files.length; i++)
        {
        	// Names keep the order listFiles returns; no sorting is applied.
        	names.add(files[i].getName());
        }
        
        CustomShowAdapter adapter = new CustomShowAdapter(this, names);
        listView.setAdapter(adapter);
		}catch(Exception e){
			Log.d("notes", "no notes");
		}
	}
	
	public void showCommands(){
		// LinkedHashSet drops duplicate lines while keeping the order from getAllCommandsByName.
		Set<String> names = new LinkedHashSet<String>();
		DbHandler handler = new DbHandler(this);
		List<ObjectCommand> comm = handler.getAllCommandsByName();
		
		// The handler is closed right after the query because the command list is already in
		// memory.
		handler.close();
		
		for(ObjectCommand object : comm){
			// Skips five note and SMS keys; each other command becomes a line like "\"SENTENCE\":
			// label" with the sentence upper-cased, and keys unknown to commandLabel get an empty
			// label.
			if(!(object.getKey().equals("deleteAllNote") || object.getKey().equals("deleteNote") || object.getKey().equals("readNote") || object.getKey().equals("dismissSMS") || object.getKey().equals("dismissGetSMS")))
				names.add("\"" + object.getSentence().toUpperCase() + "\": " + commandLabel(object.getKey()));
		}
		
		List<String> lista = new ArrayList<String>();
		lista.addAll(names);
        
        CustomShowAdapter adapter = new CustomShowAdapter(this, lista);
        listView.setAdapter(adapter);
	}
	
	/**
	 * Maps a command key to its localized action string by exact, case-sensitive comparison;
	 * deleteNote, deleteAllNote and readNote have entries here even though showCommands filters
	 * them out. Unknown keys return an empty string.
	 */
	public String commandLabel(String text){
		if(text.equals("search"))
			text = getResources().getString(R.string.action_search);
		else if(text.equals("navigation"))
			text = getResources().getString(R.string.action_navigation);
		else if(text.equals("app"))
			text = getResources().getString(R.string.action_app);
		else if(text.equals("phone"))
			text = getResources().getString(R.string.action_phone);
		else if(text.equals("writeSMS"))
			text = getResources().getString(R.string.action_writeSMS);
		else if(text.equals("deleteNote"))
			text = getResources().getString(R.string.action_delete);
		else if(text.equals("deleteAllNote"))
			text = getResources().getString(R.string.action_delete_all);
		else if(text.equals("sendSMS"))
			text = getResources().getString(R.string.action_sendSMS);
		else if(text.equals("home"))
			text = getResources().getString(R.string.action_home);
		else if(text.equals("off"))
			text = getResources().getString(R.string.action_off);
		else if(text.equals("readNote"))
			text = getResources().getString(R.string.action_read);
		else if(text.equals("newNote"))
			text = getResources().getString(R.string.action_newNote);
		else if(text.equals("openNote"))
			text = getResources().getString(R.string.action_openNote);
		else if(text.equals("saveNote"))
			text = getResources().getString(R.string.action_saveNote);
		else if(text.equals("writeAccess"))
			text = getResources().getString(R.string.action_editNote);
		else if(text.equals("readAccess"))
			text = getResources().getString(R.string.action_readNote);
		else if(text.equals("showNotes"))
			text = getResources().getString(R.string.action_showNotes);
		else if(text.equals("showCommands"))
			text = getResources().getString(R.string.action_showCommands);
		else if(text.equals("replaceComa"))
			text = getResources().getString(R.string.action_coma);
		else if(text.equals("replaceDot"))
			text = getResources().getString(R.string.action_dot);
		else if(text.equals("replaceEx"))
			text = getResources().getString(R.string.action_exclamation);
		else if(text.equals("replaceQuestion"))
			text = getResources().getString(R.string.action_question);
		else if(text.equals("replaceSmile"))
			text = getResources().getString(R.string.action_smile);
		else if(text.equals("replaceSad"))
			text = getResources().getString(R.string.action_sad);
		else if(text.equals("replaceKiss"))
			text = getResources().getString(R.string.action_kiss);
		else if(text.equals("answerCall"))
			text = getResources().getString(R.string.action_answer);
		else if(text.equals("rejectCall"))
			text = getResources().getString(R.string.action_reject);
		else if(text.equals("confirmCommand"))
			text = getResources().getString(R.string.action_confirm);
		else
			text = "";
		return text;
	}
}
