/*
 * Runs a one-screen internet radio player. A top menu switches between a home text, station lists,
 * a search page and the player view. Picking a station from a list or from the favorite gallery
 * copies its fields into name_, site_, file_ and rate_, and pressing play streams from site_ +
 * file_. Station lists live in static vectors on MyUtil, and currentRadioVec points at one of
 * them, so list rows, gallery positions and currentFavoriteIndex all index that vector. Preparing
 * the stream, fetching the song title and exiting run on background threads, which report to the
 * UI thread through myViewUpdateHandler. Favorites persist as one delimited string in
 * SharedPreferences, and a ringing phone pauses playback.
 */
package com.belvalor.ClubFM;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ClubFM extends Activity {
	/**
	 * Used only for the error log in Initialize.
	 */
	private final String TAG = "1ClubFm" ;
	/**
	 * Selected menu entry: 1 home, 2 favorite, 3 low bandwidth, 4 high bandwidth, 5 search.
	 * mClickListener sets it and change_menu_background reads it.
	 */
	private int menuIndex = 1 ;

	private RelativeLayout top_layout = null ;
	private RelativeLayout button_home = null ;
	private RelativeLayout button_favorite = null ;
	private RelativeLayout button_low = null ;
	private RelativeLayout button_high = null ;
	private RelativeLayout button_search = null ;
	private TextView text_home = null ;
	private TextView text_favorite = null ;
	private TextView text_low = null ;
	private TextView text_high = null ;
	private TextView text_search = null ;
	
	private RelativeLayout home_layout = null ;
	private TextView homeInfo = null ;
	private TextView homeCopyright = null ;
	private String info = "RADIOCAST was designed with the input of over millions of people just like you." +
	"\nOver 70 free internet radio stations with the best Rock, Country, Rap, Old School, New Age, Jazz, Pop & Top 40, Talk & Fox News Radio, Classical, Dance & DJ, Blues, Live Mixes, Oldies, Reggae, Kids Pop, cutting-edge shows and more." +
	"\nOur superior HD quality audio makes us the critically acclaimed, award winning internet radio station that we are today. In the end, you'll love what we have to offer because it's all about music on RADIOCAST - We Are Internet Radio." +
	" For better performance, you need 3G/4G or WIFI internet connection." ;
	
	private RelativeLayout list_layout = null ;
	private TextView text_list = null ;
	private ListView mListView = null ;
	/**
	 * Rows shown by mListView, rebuilt by setRadioStation. Row k names element k of
	 * currentRadioVec, and the list click handler relies on that match.
	 */
	private List<IconifiedText> Station = new ArrayList<IconifiedText>() ;
	/**
	 * fillStation picks one of these at random to draw under the list label.
	 */
	private int[] listDraw = {R.drawable.i_list1, R.drawable.i_list2, R.drawable.i_list3} ;
	/**
	 * setRadioStation picks one of these at random for each fill, and every row of that fill gets
	 * the same icon.
	 */
	private int[] iconList = {R.drawable.cg1, R.drawable.cg2, R.drawable.cg3} ;
	/**
	 * A single adapter is reused: each fill calls setListItems and then setAdapter again so the
	 * list redraws.
	 */
	private IconifiedTextListAdapter itla = new IconifiedTextListAdapter(this, false);
	
	private RelativeLayout search_layout = null ;
	/**
	 * Kept so that tapping the text field puts the last search back.
	 */
	private String searchStr = "" ;
	private Button mUserButton ;
	private EditText mUserText ;
	
	
	/**
	 * Thirty ids in button order. Indexes 0 to 25 pair with alphabetLetter by position, and 26 to
	 * 29 are the link buttons that sClickListener handles by index.
	 */
	private int[] alphabetID = {
			R.id.la, R.id.lb, R.id.lc, R.id.ld, R.id.le,
			R.id.lf, R.id.lg, R.id.lh, R.id.li, R.id.lj,
			R.id.lk, R.id.ll, R.id.lm, R.id.ln, R.id.lo,
			R.id.lp, R.id.lq, R.id.lr, R.id.ls, R.id.lt,
			R.id.lu, R.id.lv, R.id.lw, R.id.lx, R.id.ly,
			R.id.lz, R.id.icon1, R.id.icon2, R.id.icon3, R.id.icon4
	} ;
	/**
	 * Filled by Initialize in the same order as alphabetID, so a button's index picks its action.
	 */
	private ImageButton[] sImgButton = new ImageButton[30] ;
	private String[] alphabetLetter = {
			"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", 
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"
	} ;
	
	private RelativeLayout main_layout = null ;
	private TextView radioTitle = null ;
	private TextView radioInfo = null ;
	private Gallery imgGallery = null ;
	private TextView songTitle = null ;
	private TextView songArtist = null ;
	private SeekBar mSeekBar = null ;
	private ImageAdapter imgAdapter = null ;
	private ImageButton back = null ;
	private ImageButton prev = null ;
	private ImageButton play = null ;
	private ImageButton next = null ;
	private ImageButton volume = null ;
	/**
	 * Follows the play button's icon. mediaPlayer can be non-null while this is false, which means
	 * paused.
	 */
	private boolean isPlaying = false ;
	/**
	 * The seek bar shows elapsed seconds modulo this, so it wraps every 600 s.
	 */
	private final static int maxProgressBar = 600 ;
	
	private TextView txtLeft = null ;
	private TextView txtMiddle = null ;
	private TextView txtRight = null ;
	
	private Button mFacebook ;
	private Button mFavorite ;
	private Button mTwitter ;
	
	
	private Context context ;
	private boolean debug = false ;
	/**
	 * log appends every message here, whether or not debug is set.
	 */
	private StringBuffer logBuffer = new StringBuffer() ;
	
	private MediaPlayer mediaPlayer = null ;
	/**
	 * Elapsed playback seconds, recomputed on each progress tick.
	 */
	private int totalElapse = 0 ;
	/**
	 * Drives the once-a-second progress redraw.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Index into currentRadioVec, used by the gallery and by the prev and next buttons.
	 */
	private int currentFavoriteIndex = 0 ;
	private String currentSongTitle = "" ;
	private String currentSongArtist = "" ;
	
	/**
	 * One Timer thread runs every CountDownSong. onDestroy cancels it.
	 */
	private Timer timerSong = new Timer();
	/**
	 * Delay in milliseconds between title fetches.
	 */
	private int songTimer = 10000 ;
	private boolean isSongTimerStarted = false ;
	
	private Random aRandom = new Random() ;
	/**
	 * Gate checked by each fetch thread. Pausing or changing station clears it, and starting or
	 * resuming playback sets it.
	 */
	private boolean updateSongTitle = false ;
	
	/**
	 * Names the list now shown. "1Club.GenresCategory" means the rows are genres, not stations.
	 */
	private String category ;
	/**
	 * Set by menu 3 or 4. When a genre is tapped, it picks whether the low- or high-bandwidth
	 * stations are loaded.
	 */
	private boolean isGenresCategoryForLowBandwidth = true ;
	
	private Radio currentRadio ;
	/**
	 * Set by plain assignment in fillStation, so for favorites and search it is the same Vector
	 * object as MyUtil's field. Removing a favorite therefore changes it as well.
	 */
	private Vector<Radio> currentRadioVec ;
	private int numberOfcurrentRadioStation ;
	
	/**
	 * Cached result of isRadioInFavorite(). It picks whether the favorite button adds or removes.
	 */
	private boolean isRadioInFavorite ;
	/**
	 * Position of the current station in the favorites, valid only after an isRadioInFavorite()
	 * call that found it.
	 */
	private int indexAtFavorite ;
	private TeleListener teleListener ;
	
	/**
	 * Copies of currentRadio's fields made by fillRadioData. The player, the share links and the
	 * progress display read these.
	 */
	private int index_ ;
	private String name_ ;
	private String site_ ;
	private String file_ ;
	private String rate_ ;
	/**
	 * Numeric playback rate parsed from rate_, used to estimate the data received.
	 */
	private int rate_i ;
	
	/**
	 * Sixteen backgrounds, indexed by nextInt(16) or by ChangeBG.idBG.
	 */
	public static int[] listBG = {R.drawable.bg_1, R.drawable.bg_2, R.drawable.bg_3, R.drawable.bg_4,
	 R.drawable.bg_5, R.drawable.bg_6, R.drawable.bg_7, R.drawable.bg_8,
	 R.drawable.bg_9, R.drawable.bg_10, R.drawable.bg_11, R.drawable.bg_12,
	 R.drawable.bg_13, R.drawable.bg_14, R.drawable.bg_15, R.drawable.bg_16} ;
	
	/**
	 * Message codes from worker threads to myViewUpdateHandler.
	 */
	private final static int UPDATE_BOX = 257 ; 
	private final static int UPDATE_SONGTITLE = 258 ;
	private final static int UPDATE_EXIT = 259 ;
	
	/**
	 * Serves as both the preferences file name and the key inside it.
	 */
	private static final String KEY = "MY_FAVORITE" ;
	
	/**
	 * Created while the activity is constructed on the UI thread, so handleMessage runs there and
	 * may touch views.
	 */
	Handler  myViewUpdateHandler = new Handler(){
		    @Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case UPDATE_BOX: // sent once the media player is prepared and started
					Toast.makeText(ClubFM.this, "Playing", Toast.LENGTH_SHORT).show();
					// start update progressBar
					startPlayProgressUpdater();
					
					// load song Title
					updateSongTitle = true ;
					// Fetches the title at once. The timer only repeats the fetch later.
					loadSongTitle() ;
					// Starts the repeating title refresh, one fetch every songTimer ms (10000 = 10
					// s), at the first playback only: that chain serves every later one.
					if(!isSongTimerStarted) {
						isSongTimerStarted = true ;
						timerSong.schedule(new CountDownSong(), songTimer);
					}
					
					isPlaying = true ;
					play.setImageDrawable(getResources().getDrawable(R.drawable.i_pause));
					break;
					
				case UPDATE_SONGTITLE: // sent in loadSongInfo() function 
					
					songTitle.setText(currentSongTitle);
					songArtist.setText(currentSongArtist);
					
					break;
					
				case UPDATE_EXIT:
					// System.exit ends the whole process, which also stops the timer thread.
					finish();
					System.exit(0);
					break;
				}
				super.handleMessage(msg);
			} 
	};
	
	/**
	 * Each run starts a fetch, which returns at once, and then queues the next run, so fetches
	 * repeat roughly every songTimer ms.
	 */
	private class CountDownSong extends TimerTask  {
		@Override
		public void run() {
			loadSongTitle() ;
			
			// Queued after the fetch starts. Once timerSong is cancelled, schedule throws and the
			// chain ends.
			timerSong.schedule(new CountDownSong(), songTimer);
		}
	}
	
	/**
	 * Month is Calendar's zero-based month, and the hour, minute and second stay at the current
	 * time. Expiry therefore means the same clock time on that day has passed.
	 */
	private boolean isExpired(int year, int month, int day){ 
		Calendar ed = Calendar.getInstance();
        ed.set(Calendar.YEAR, year);   
        ed.set(Calendar.MONTH, month);   
        ed.set(Calendar.DAY_OF_MONTH, day);   
        Date expireDate = ed.getTime(); 
        
        Calendar sDate = Calendar.getInstance();
        Date currentDate = sDate.getTime();
        return currentDate.getTime() > expireDate.getTime() ;
	} 
	
	/**
	 * Runs on a worker thread. It fetches the title text for the current station, found in
	 * MyUtil.lines_1clubfm_url at the station's index, and posts it to the UI thread.
	 */
	private void loadSongInfo(){
		try {
			  // The station URL is appended as is, without encoding.
			  String httpURL = "http://www.appmaker.example/ClubFM.php?url=" + MyUtil.lines_1clubfm_url[currentRadio.RS_Index] ;
			  if (debug) log(httpURL) ;
			  
			  URL url = new URL(httpURL);
			  URLConnection urlc = url.openConnection();
				urlc.setRequestProperty("Connection", "Keep-Alive");
				urlc.setRequestProperty("Accept", "text/html");
				urlc.setRequestProperty("User-Agent", "Android");
				// Only connecting is limited to 5 s. Reading has no timeout set here.
				urlc.setConnectTimeout(5000);
				// Open
				urlc.connect();
                urlc.getContentType();
                
                DataInputStream dis = new DataInputStream(urlc.getInputStream());
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n;
                // Reads the whole reply in chunks of up to 1 KB until the end of the stream.
                while ((n = dis.read(buf)) != -1) {
                	bos.write(buf, 0, n);
                }
                dis.close();
                byte[] data = bos.toByteArray();

                // Decodes with the platform's default charset.
                String strSong = new String(data);
                if (debug) log(strSong);
                
                // Example: "Band-Song" gives artist "Band" and title "Song". Spaces are kept, so
                // "Band - Song" gives "Band " and " Song".
                String[] songInfo = strSong.split("-") ;
                
                // Exactly two parts sets both fields.
                if(songInfo.length == 2){
                	currentSongArtist = songInfo[0] ;
                	currentSongTitle = songInfo[1] ;
                	
                	// job finished then call handler to update GUI
					Message m = new Message();				
					m.what = UPDATE_SONGTITLE ; // indicate update GUI-h
					myViewUpdateHandler.sendMessage(m);
                }else{
                	// With one part or three or more, the first part becomes the title and the
                	// artist keeps its old value. "A-B-C" gives the title "A".
                	currentSongTitle = songInfo[0] ;
                	Message m = new Message();				
					m.what = UPDATE_SONGTITLE ; // indicate update GUI-h
					myViewUpdateHandler.sendMessage(m);
                }
		  }
		  catch (final Exception e) {
			  // This runs on the fetching thread, so the alert is shown from the UI thread.
			  myViewUpdateHandler.post(new Runnable() {
				  public void run() {
					  MyUtil.showAlert(ClubFM.this, "Error:", 0, e.toString(), "OK", false) ;
				  }
			  });
		  }
	}
	
	/**
	 * Returns at once, so the title is not yet set when the caller continues.
	 */
	private void loadSongTitle() {
		new Thread(new Runnable(){ 
			public void run()
			{
				// updateSongTitle is read when the thread starts, so a pause or station change
				// made before then skips the fetch. The thread ends after the fetch.
				if(updateSongTitle)
					loadSongInfo() ;
			}
		}).start() ;
	}
	
	/**
	 * Zero-pads each part to two digits. Example: 3725 gives h=1, temp=125, m=2, s=5, so
	 * "01:02:05". Hours above 99 print more digits.
	 */
	public String formatTime(int t) { // Hour:Minute:Second
		int h, m, s, temp ;
		StringBuffer b = new StringBuffer() ;
		
        h = t / 3600 ;
        temp = t - (h *3600) ;
        m = temp / 60 ;
        s = temp - m * 60 ;
        if(h < 10)
        	b.append("0" + h);
        else
        	b.append(h);
        b.append(":");
        
        if(m < 10)
        	b.append("0" + m);
        else
        	b.append(m);
        
        b.append(":");
        
        if(s < 10)
        	b.append("0" + s);
        else
        	b.append(s);
        
		return b.toString() ;
	}
	
    /**
     * Takes bytes and divides by 1024 with truncation. Example: 50,000 bytes gives 48, shown as
     * "048KB". 2,048,000 bytes gives 2000, shown as "2.00MB".
     */
    public String formatTotal(long total) { // KB -> MB
    	String s ;
        long t = total / 1024 ;
        // The KB form is padded to three digits. From 1000 KB on, it switches to MB with a decimal
        // divisor of 1000.
        if(t < 1000) {
        	DecimalFormat df = new DecimalFormat("000") ;
        	s = df.format(t) + "KB" ;
        } else {
        	float f = (float)(t / 1000.0) ;
        	DecimalFormat df = new DecimalFormat("0.00") ;
        	
        	s = df.format(f) + "MB" ;
        }
        return s ;
		
	}
    
    /**
     * Always buffers the message, and prints it only in debug mode.
     */
    public void log(String msg) {
    	logBuffer.append(msg + "\n") ;
		if (debug) Log.e(getString(R.string.app_name), msg);
	}
    
    /**
     * Clears the shared favorites vector in place, so currentRadioVec, if it points at it, sees
     * the reload.
     */
    private void readFavorite() {
		if (MyUtil.myFavoriteRadioVec != null) {
			MyUtil.myFavoriteRadioVec.clear();
		}
		
		try {
			SharedPreferences settings = getSharedPreferences(KEY, MODE_PRIVATE);
			String temp = settings.getString(KEY, null);
			if (temp != null) {
				// Records end with '#'. split drops the trailing empty piece, so "a#b#" gives two
				// records.
				String[] data = temp.split("#");
				for (int k = 0; k < data.length; k++) {
					String[] radio_data = data[k].split("%");
					// A record that does not split into exactly five fields is skipped. A
					// non-numeric index throws, which ends the loop and keeps the records read
					// before it.
					if(radio_data.length == 5) {
						Radio myRadio = new Radio(Integer.parseInt(radio_data[0]), radio_data[1], radio_data[2], radio_data[3], radio_data[4]);
						MyUtil.myFavoriteRadioVec.add(myRadio) ;
					}
				}
			}
		} catch (Exception e) {
			log("In readFavorite(): " + e.toString());
		}
	}
    
    /**
     * Rewrites the whole list each time. An empty list stores an empty string, which readFavorite
     * turns into an empty favorites list.
     */
    private void saveFavorite() {
		try {
			SharedPreferences.Editor settingfile = getSharedPreferences(KEY, MODE_PRIVATE).edit();

			StringBuffer buffer = new StringBuffer("");
			
			/*
			 * Format: index%name%site%file%rate, each record ended by #
			 * */
			for(int k = 0; k < MyUtil.myFavoriteRadioVec.size(); k ++) {
				Radio temp = MyUtil.myFavoriteRadioVec.get(k) ;
				String tempStr = temp.RS_Index + "%" + temp.RS_Name + "%" + temp.RS_Site + "%" + temp.RS_File +	"%" + temp.RS_Rate;

				buffer.append(tempStr + "#");
			}

			settingfile.putString(KEY, buffer.toString());
			// commit writes to storage before returning, on the UI thread.
			settingfile.commit();

		} catch (Exception e) {
			log("In saveFavorite(): " + e.toString());
		}
	}
    
    /**
     * Scans the favorites in order. When nothing matches, it leaves indexAtFavorite as it was.
     */
    private boolean isRadioInFavorite() {
    	boolean find = false ;
    	for(int k =0; k < MyUtil.myFavoriteRadioVec.size(); k++) {
    		Radio temp = MyUtil.myFavoriteRadioVec.get(k) ;
    		// Matches on the whole name, so "Jazz" does not match a saved "Smooth Jazz". The first
    		// match sets indexAtFavorite, which removeRadioFromMyFavorite depends on.
    		if(temp.RS_Name.equals(currentRadio.RS_Name)) {
    			find = true ;
    			indexAtFavorite = k ;
    			break ;
    		}
    	}
    	return find ;
    }
    
    /**
     * Uses indexAtFavorite from the last isRadioInFavorite() call, so that call must come first
     * for the same station. The favorite screen is redrawn afterwards. If the list is now empty,
     * fillStation warns and the screen stays as it is.
     */
    private void removeRadioFromMyFavorite() { // just call only when it's exist in Favarite
    	// removeElementAt shifts later entries down, so earlier indexes stay valid.
    	MyUtil.myFavoriteRadioVec.removeElementAt(indexAtFavorite) ;
    	isRadioInFavorite = false ;
    	mFavorite.setText("Add To Favorite!") ;
    	saveFavorite() ;
    	MyUtil.showAlert(this, "Info:", 0,
				"Radio URL " + currentRadio.RS_Name + " be removed from your favorite!", "OK", false);
    	handleClickFavorite() ;
    }
    
    /**
     * Appends the currentRadio object itself, not a copy of its fields.
     */
    private void addRadioToMyFavorite() { // just call only when it's not exist in Favarite
    	MyUtil.myFavoriteRadioVec.add(currentRadio) ;
    	// Sets indexAtFavorite to the first entry with this name, so a later remove deletes that
    	// entry.
    	isRadioInFavorite = isRadioInFavorite() ;
    	mFavorite.setText("Remove From Favorite!") ;
    	saveFavorite() ;
    	MyUtil.showAlert(this, "Info:", 0,
				"Radio URL " + currentRadio.RS_Name + " be added to your favorite!", "OK", false);
    }
    
    /**
     * position means two things: in genre mode it is the genre index passed to fillStation,
     * otherwise it indexes currentRadioVec.
     */
    AdapterView.OnItemClickListener myListItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView parent, View v, int position, long id) {
			// After a genre is picked, category changes, so the next tap on the list selects a
			// station.
			if (category.equals("1Club.GenresCategory")) {
				if(isGenresCategoryForLowBandwidth) {
					category = "1Club.FM-LowBandwidth" ;
					if (fillStation(category, position)) {
						itla.setListItems(Station);
						mListView.setAdapter(itla);
						mListView.setSelection(0);
					}
				} else {
					category = "1Club.FM-HighBandwidth" ;
					if (fillStation(category, position)) {
						itla.setListItems(Station);
						mListView.setAdapter(itla);
						mListView.setSelection(0);
					}
				}
			} else {
				// Works because Station rows were built from currentRadioVec in the same order.
				currentRadio = currentRadioVec.get(position) ;
				fillRadioData(currentRadio) ;
				isRadioInFavorite = isRadioInFavorite() ;
				if(isRadioInFavorite) {
					mFavorite.setText("Remove From Favorite!") ;
				} else {
					mFavorite.setText("Add To Favorite!") ;
				}
				
				// Releases the old player first. startPlayRadioStation only shows the player view,
				// and audio starts when play is pressed, which builds a new player because
				// mediaPlayer is then null.
				stopPlayCurrentRadio() ;
				startPlayRadioStation() ;
			}
		}
	};
	
	/**
	 * Handles the favorite toggle and the two share buttons on the player view.
	 */
	View.OnClickListener mButtonListener  = new View.OnClickListener() {
		
		public void onClick(View v) {
			if(v == mFavorite) {
				if(isRadioInFavorite) 
					removeRadioFromMyFavorite() ;
				else
					addRadioToMyFavorite() ;
			}
			else if(v == mFacebook) {
				// Opens a share page in the browser with the current title, artist and station
				// name. Only the title and artist pass through Uri.encode.
				String http = "http://www.facebook.com/sharer.php?u=http://radiocast.example/&t=I am listening to " + Uri.encode(currentSongTitle) + "-" + Uri.encode(currentSongArtist) + 
							  " on+" + name_ +
							  " via Android RADIOCAST Radio Station Application" ;
				
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(http));
				startActivity(myIntent);
			}
			else if(v == mTwitter) {
				String http = "http://twitter.com/home?status=I am listening to " + Uri.encode(currentSongTitle) + "-" + Uri.encode(currentSongArtist) + 
							  " on+" + name_ +
							  " via Android RADIOCAST Radio Station Application" ;
				
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(http));
				startActivity(myIntent);
			}
		}
	};
	
	/**
	 * Handles the search button, the search text field and the thirty image buttons.
	 */
	View.OnClickListener sClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == mUserButton) {
				searchStr = mUserText.getText().toString();

				// Besides deciding, isSearchRadioEmpty fills MyUtil.searchedRadioStationVec.
				// fillStation then reads those results, so this call must come first.
				if (!isSearchRadioEmpty()) {
					// this will hide keyboard when button_search is clicked.
					InputMethodManager imm = (InputMethodManager)
					       getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mUserText.getWindowToken(), 0);
					
					hideAllLayout();
					list_layout.setBackgroundResource(R.drawable.bg2) ;
					list_layout.setVisibility(View.VISIBLE) ;
					
					category = "SearchedRadioStation" ;
					if (fillStation(category, -1)) {
						itla.setListItems(Station);
						mListView.setLongClickable(false) ;
						
						mListView.setAdapter(itla);
						mListView.setSelection(0);
					}
				}

			} else if(v == mUserText) {
				// Restores the last submitted search text.
				mUserText.setText(searchStr) ;
				
			} else {
				// Finds which of the thirty buttons was tapped. Its index picks the action.
				for (int i = 0; i < 30; i++) {
					if (v == sImgButton[i]) {
						if (i < 26) {
							if (!isAlphabetSearchRadioEmpty(alphabetLetter[i])) {
								hideAllLayout() ;
								list_layout.setBackgroundResource(R.drawable.bg2) ;
								list_layout.setVisibility(View.VISIBLE) ;
								
								category = "SearchedRadioStation" ;

								if (fillStation(category, -1)) {
									itla.setListItems(Station);
									mListView.setAdapter(itla);
									mListView.setSelection(0);
								}
							}
							
						} else if(i == 26) {
							// Indexes 26 to 29 open fixed web or store links. The store links add
							// FLAG_ACTIVITY_NEW_TASK.
							Intent myIntent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://www.apphome.example"));
							startActivity(myIntent);
							
						} else if (i == 27) {
							Uri uri = Uri.parse("market://details?id=org.example.FunnyFace");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);

						} else if (i == 28) {
							Uri uri = Uri.parse("market://details?id=com.example.PhoneSketchFree");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);

						} else if (i == 29) {
							Uri uri = Uri.parse("market://details?id=com.example.wallpaper.girlfree");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					}
				}
			}
		}
	};
	
	/**
	 * Handles the player controls.
	 */
	View.OnClickListener bClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
                if(v == play) {
	            	 if(!isPlaying) {
	            		 // A null player means none exists: it was never started, was stopped for
	            		 // another station, or was released after an error or the end of the
	            		 // stream. A new stream is built then, and otherwise the paused one
	            		 // resumes.
	            		 if(mediaPlayer == null) {
	            			 Toast.makeText(ClubFM.this, "Buffering", Toast.LENGTH_SHORT).show();
	            			 
	            			 // Returns before any audio plays. The UPDATE_BOX message later
	            			 // switches the icon and sets isPlaying.
	            			 startMediaPlayer() ;
	            		 } else {
	            			mediaPlayer.start() ;
	            			Toast.makeText(ClubFM.this, "Resume", Toast.LENGTH_SHORT).show();
	            			
	            			// start update progressBar
	            			startPlayProgressUpdater() ;
	            			
	            			// load song Title
	            			updateSongTitle = true ;
	        				loadSongTitle() ;
	        				
	        				isPlaying = true ;
	    					play.setImageDrawable(getResources().getDrawable(R.drawable.i_pause));
	            		 }
	            	 } else {
	            		 // Pauses only if the player reports it is playing. Otherwise nothing
	            		 // changes.
	            		 pauseMediaPlayer() ;
	            	 }
                }
                else if(v == back) {
                	callChangeBackGround() ;
                }
                else if(v == volume) {
                	gotoVolumeControl() ;
                }
                else if(v == prev) {
                	// prev and next clamp to 0 .. size - 1. Example: with 3 favorites at index 2,
                	// next gives 3, clamped to 2. At either end the same station reloads, which
                	// still stops playback.
                	currentFavoriteIndex -- ;
        			if(currentFavoriteIndex < 0)
        				currentFavoriteIndex = 0 ;
        			fillCurrentFavoriteRadioStation() ;
                }
                else if(v == next) { // next
                	// The buttons are visible only after handleClickFavorite found more than one
                	// favorite.
                	currentFavoriteIndex ++ ;
        			if(currentFavoriteIndex > currentRadioVec.size() - 1)
        				currentFavoriteIndex = currentRadioVec.size() - 1 ;
        			fillCurrentFavoriteRadioStation() ;
                }
		}
	};

	/**
	 * For a menu tap, all screens are hidden first, then change_menu_background shows the chosen
	 * one.
	 */
	View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(v == text_home)
				menuIndex = 1 ;
			else if(v == text_favorite)
				menuIndex = 2 ;
			else if(v == text_low)
				menuIndex = 3 ;
			else if(v == text_high)
				menuIndex = 4 ;
			else if(v == text_search)
				menuIndex = 5 ;
			
			hideAllLayout() ;
			
			change_menu_background();
		}
	};
	
	private int maxVolume;
	private int curVolume;
	
	/**
	 * Not cancelable, so only its three buttons close it. Each volume button reopens it with the
	 * new value.
	 */
	private void gotoVolumeControl() {
		new AlertDialog.Builder(this)
        .setTitle("Volume Control:")
        .setMessage("currVolume = " + curVolume + "\nmaxVolume = " + maxVolume)
        .setPositiveButton("Volume++", upListener)
        .setNeutralButton("DONE", doneListener)
        .setNegativeButton("Volume--", dnListener)
        .setCancelable(false)
        .show();
	}
	
	/**
	 * curVolume is clamped to 0..maxVolume, the music stream range read in onCreate, and the player
	 * takes it as the fraction curVolume / maxVolume. The dialog is shown again after each press, so
	 * it stays open with the new value. The stream volume itself is not changed.
	 */
	DialogInterface.OnClickListener upListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface v, int which) {
			// Example: maxVolume 15 and curVolume 6 gives a player volume of 6 / 15 = 0.4.
			curVolume ++ ;
			if(curVolume > maxVolume)
				curVolume = maxVolume ;
			if(mediaPlayer != null)
				mediaPlayer.setVolume((float) curVolume / maxVolume, (float) curVolume / maxVolume);
			gotoVolumeControl() ;
		}
	};
	
	DialogInterface.OnClickListener dnListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface v, int which) {
			// Clamps at 0, which gives a silent player volume of 0.0.
			curVolume -- ;
			if(curVolume < 0)
				curVolume = 0 ;
			if(mediaPlayer != null) 
				mediaPlayer.setVolume((float) curVolume / maxVolume, (float) curVolume / maxVolume);
			gotoVolumeControl() ;
		}
	};
	
	DialogInterface.OnClickListener doneListener = new DialogInterface.OnClickListener() {
		// Closes the dialog and keeps the current level.
		public void onClick(DialogInterface v, int which) {
			// nothing
		}
	};
    
	/**
	 * Reads the stream volume before anything can start a player, since startMediaPlayer divides
	 * by maxVolume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		context = this ;
		
		// volume 
		AudioManager audio = (AudioManager)getSystemService( Context.AUDIO_SERVICE );
		// Read once here. Later changes to the system volume are not seen by curVolume.
		maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		curVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		// Initialize catches its own failures and shows an alert, so onCreate carries on after it.
		Initialize();
		loadRadioStation() ;
		readFavorite();
		
		TelephonyManager mTelephonyMgr;
	    mTelephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
	    teleListener = new TeleListener() ;
	    // Only call-state changes are delivered. TeleListener acts on ringing alone.
	    mTelephonyMgr.listen(teleListener,PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	/**
	 * A rotation builds a new activity, so this one lets go of its phone listener, its title timer
	 * and its player.
	 */
	@Override
	protected void onDestroy() {
		((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).listen(teleListener, PhoneStateListener.LISTEN_NONE);
		// A cancelled Timer rejects new tasks, so the title chain cannot restart in this activity.
		timerSong.cancel();
		stopPlayCurrentRadio() ;
		super.onDestroy();
	}
	
	/**
	 * Copies the station's fields for the player view and the share buttons.
	 */
	private void fillRadioData(Radio selectedRadio) {
		index_ = selectedRadio.RS_Index ;
		name_ = selectedRadio.RS_Name ;
		site_ = selectedRadio.RS_Site ;
		file_ = selectedRadio.RS_File ;
		rate_ = selectedRadio.RS_Rate ;
		// A rate longer than four characters loses its last four. Example: "128kbps" becomes
		// "128", so rate_i is 128. A shorter rate must be all digits, or parseInt throws.
		if(rate_.length() > 4)
			rate_i = Integer.parseInt(rate_.substring(0, rate_.length() - 4)) ;
		else
			rate_i = Integer.parseInt(rate_) ;
	}
	
	/**
	 * Shows the player view for one station picked from a list, with only its logo and with prev
	 * and next hidden. It does not start audio.
	 */
	private void startPlayRadioStation() {
		// A fetch thread that has not yet checked the gate will skip its fetch, so the old
		// station's title is not shown.
		updateSongTitle = false ;
		songTitle.setText("") ;
    	songArtist.setText("") ;
    	
    	hideAllLayout() ;
    	radioTitle.setText(name_) ;
    	radioInfo.setText("Playing Rate: " + rate_) ;
    	
    	// A one-logo gallery, chosen through MyUtil.imgIDs at the station's index.
    	int[] mImageIds = {MyUtil.imgIDs[index_]} ;
    	imgAdapter.mImageIds = mImageIds ;
    	
    	imgGallery.setAdapter(imgAdapter);
    	
    	prev.setVisibility(View.INVISIBLE);
		prev.setEnabled(false);
		next.setVisibility(View.INVISIBLE);
		next.setEnabled(false);
		
		main_layout.setBackgroundResource(listBG[aRandom.nextInt(16)]) ;
    	if(imgAdapter.mImageIds.length == 1) {
    		txtMiddle.setText("1/1");
    	} else {
	    	txtMiddle.setText((currentFavoriteIndex + 1) + "/" + imgAdapter.mImageIds.length);
    	}
    	
    	main_layout.setVisibility(View.VISIBLE) ;
	}
	
	/**
	 * Binds every view and listener. Any other code that touches views needs this to have run.
	 */
	void Initialize() {
		try {
			top_layout = (RelativeLayout) findViewById(R.id.top_layout);
			button_home = (RelativeLayout) findViewById(R.id.home_button) ;
			button_favorite = (RelativeLayout) findViewById(R.id.favorite_button) ;
			button_low = (RelativeLayout) findViewById(R.id.low_button) ;
			button_high = (RelativeLayout) findViewById(R.id.high_button) ;
			button_search = (RelativeLayout) findViewById(R.id.search_button) ;
			text_home = (TextView) findViewById(R.id.home_text) ;
			text_favorite = (TextView) findViewById(R.id.favorite_text) ;
			text_low = (TextView) findViewById(R.id.low_text) ;
			text_high = (TextView) findViewById(R.id.high_text) ;
			text_search = (TextView) findViewById(R.id.search_text) ;
			
			text_home.setOnClickListener(mClickListener) ;
			text_favorite.setOnClickListener(mClickListener) ;
			text_low.setOnClickListener(mClickListener) ;
			text_high.setOnClickListener(mClickListener) ;
			text_search.setOnClickListener(mClickListener) ;
			
			home_layout =  (RelativeLayout) findViewById(R.id.home_layout);
			homeInfo = (TextView) findViewById(R.id.home_info);
			homeCopyright = (TextView) findViewById(R.id.home_copyright);
			homeInfo.setText(info) ;
			homeCopyright.setText("Copyright \u00A9 2010\nradiocast.example & appmaker.example");
			
			list_layout = (RelativeLayout)findViewById(R.id.list_layout) ;
			text_list = (TextView) findViewById(R.id.listLabel) ;
			mListView = (ListView) findViewById(R.id.list);
			mListView.setOnItemClickListener(myListItemClickListener);
			
			search_layout = (RelativeLayout) findViewById(R.id.search_layout) ;
			mUserButton = (Button) findViewById(R.id.userButton) ;
			mUserText = (EditText) findViewById(R.id.userText) ;
			mUserButton.setOnClickListener(sClickListener) ;
			mUserText.setOnClickListener(sClickListener) ;
			
			// Pairs each button with its id in alphabetID order, so sImgButton[i] matches
			// alphabetLetter[i] for i below 26.
			for(int i = 0; i < 30; i ++) {
				sImgButton[i] = (ImageButton) findViewById(alphabetID[i]) ;
				sImgButton[i].setOnClickListener(sClickListener) ;
			}
			
			main_layout = (RelativeLayout)findViewById(R.id.main_layout) ;
			radioTitle = (TextView) findViewById(R.id.radio_title) ;
			radioInfo = (TextView) findViewById(R.id.radio_info) ;
			imgGallery = (Gallery)findViewById(R.id.image_gallery) ;
			songTitle = (TextView) findViewById(R.id.song_title) ;
			songArtist = (TextView) findViewById(R.id.song_artist) ;
			
			txtLeft = (TextView) findViewById(R.id.i_left) ;
            txtMiddle = (TextView) findViewById(R.id.i_middle) ;
            txtRight = (TextView) findViewById(R.id.i_right) ;
            
            mFacebook = (Button) findViewById(R.id.facebookButton);
            mFavorite = (Button) findViewById(R.id.favoriteButton);
            mTwitter = (Button) findViewById(R.id.twitterButton);
            mFavorite.setOnClickListener(mButtonListener);
            mFacebook.setOnClickListener(mButtonListener);
            mTwitter.setOnClickListener(mButtonListener);
			
            songTitle.setSelected(true);
            
            mSeekBar = (SeekBar)findViewById(R.id.seekbar) ;
            // The range 0..600 matches the modulo used in startPlayProgressUpdater.
            mSeekBar.setMax(maxProgressBar) ;
            mSeekBar.setProgress(0) ;
            mSeekBar.setEnabled(false); // can not move by finger
            
            // mImageIds is swapped later by the player and favorite screens, each followed by
            // setAdapter.
            imgAdapter = new ImageAdapter(this) ;
            imgGallery.setAdapter(imgAdapter);
            imgGallery.setAnimationDuration(3000) ;
            imgGallery.setSpacing(0) ;
            imgGallery.setUnselectedAlpha(0.5f) ;
            imgGallery.setGravity(Gravity.CENTER_VERTICAL);
            
            imgGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView parent, View v, int position,
						long id) {
					Toast.makeText(ClubFM.this, "" + (position + 1), Toast.LENGTH_SHORT).show() ;
					// Only the favorite gallery is laid out as currentRadioVec. A station picked
					// from a list shows its logo alone, at position 0.
					if(category.equals("FavoriteRadioStation")) {
						currentFavoriteIndex = position ;
						fillCurrentFavoriteRadioStation() ;
					}
				}
			});
            
            imgGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parentView,
						View childView, int position, long id) {
					imgAdapter.notifyDataSetChanged();
				}

				public void onNothingSelected(AdapterView<?> parentView) {
					// nothing
				}
			});
            
            back = (ImageButton) findViewById(R.id.back_button) ;
            prev = (ImageButton) findViewById(R.id.prev_button) ;
            play = (ImageButton) findViewById(R.id.play_button) ;
            next = (ImageButton) findViewById(R.id.next_button) ;
            volume = (ImageButton) findViewById(R.id.volume_button) ;
            
            back.setOnClickListener(bClickListener) ;
            prev.setOnClickListener(bClickListener) ;
            play.setOnClickListener(bClickListener) ;
            next.setOnClickListener(bClickListener) ;
            volume.setOnClickListener(bClickListener) ;
            
		} catch(Exception e) {
			Log.e(TAG, e.toString()) ;
			MyUtil.showAlert(this, "Initialize Fail:", 0, e.toString(), "OK", false) ;
			
		} catch(OutOfMemoryError oe) {
			// OutOfMemoryError is an Error, not an Exception, so it needs its own catch.
			MyUtil.showAlert(this, "Error: ", 0, oe.toString(), "OK", false) ;
		}
	}
	
	/**
	 * Releases the player and resets the icon. With no player it still resets isPlaying and the
	 * icon.
	 */
	private void stopPlayCurrentRadio() {
		// re-set mediaPlayer
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();

			mediaPlayer = null;
		}

		// The progress loop ends at its next tick, because mediaPlayer is then null.
		isPlaying = false;
		play.setImageDrawable(getResources().getDrawable(R.drawable.i_play));
	}
	
	/**
	 * Returns true when there is nothing to show, either blank input or no match, after showing an
	 * alert.
	 */
	private boolean isSearchRadioEmpty() {
		
		if(!searchStr.trim().equals("")) {
			MyUtil.searchedRadioStationVec.clear() ;
			for(int k = 0; k < MyUtil.low1ClubFM.size(); k++) {
				Radio temp = MyUtil.low1ClubFM.get(k) ;
				// Case-insensitive substring match: "jazz" matches "Smooth Jazz".
				if(temp.RS_Name.toLowerCase().indexOf(searchStr.toLowerCase()) != -1) {
					MyUtil.searchedRadioStationVec.add(temp) ;
				}
			}
			
			// High-bandwidth matches follow the low ones. A name matching in both lists gives two
			// rows.
			for(int k = 0; k < MyUtil.high1ClubFM.size(); k++) {
				Radio temp = MyUtil.high1ClubFM.get(k) ;
				if(temp.RS_Name.toLowerCase().indexOf(searchStr.toLowerCase()) != -1) {
					MyUtil.searchedRadioStationVec.add(temp) ;
				}
			}
			if(MyUtil.searchedRadioStationVec.isEmpty()) {
				MyUtil.showAlert(this, "Info:", 0, 
						"Not find! Try other string?", "OK", false);
				return true ;
			} else return false ;
		} else {
			MyUtil.showAlert(this, "Error:", 0, 
					"Search string is empty!", "OK", false);
			return true ;
		}
	}
	
	/**
	 * Matches on the first character of the upper-cased name. Names that start with a digit or a
	 * space match no letter.
	 */
	private boolean isAlphabetSearchRadioEmpty(String alphabet) {
		MyUtil.searchedRadioStationVec.clear() ;
		for(int k = 0; k < MyUtil.low1ClubFM.size(); k++) {
			Radio temp = MyUtil.low1ClubFM.get(k) ;
			// Example: "rock classics" upper-cases to "ROCK CLASSICS" and is listed under "R".
			if(temp.RS_Name.toUpperCase().startsWith(alphabet)) {
				MyUtil.searchedRadioStationVec.add(temp) ;
			}
		}
		
		for(int k = 0; k < MyUtil.high1ClubFM.size(); k++) {
			Radio temp = MyUtil.high1ClubFM.get(k) ;
			if(temp.RS_Name.toUpperCase().startsWith(alphabet)) {
				MyUtil.searchedRadioStationVec.add(temp) ;
			}
		}
		
		if(MyUtil.searchedRadioStationVec.isEmpty()) {
			MyUtil.showAlert(this, "Info:", 0, 
					"No radio station start with: " + alphabet, "OK", false);
			return true ;
		} else return false ;
	}
	
	/**
	 * Each static list loads only while it is empty, so a new activity, for example after a
	 * rotation, reuses the loaded lists.
	 */
	private void loadRadioStation() {
		if (MyUtil.genresCategory.isEmpty()) {
			MyUtil.loadGenresCategory();
		}

		if (MyUtil.low1ClubFM.isEmpty()) {
			MyUtil.loadLow1ClubFMRadioStation();
		}

		if (MyUtil.high1ClubFM.isEmpty()) {
			MyUtil.loadHigh1ClubFMRadioStation();
		}
	}
	
	/**
	 * Request code 1336 is matched in onActivityResult.
	 */
	private void callChangeBackGround(){
	    Intent iChangeBG = new Intent(this, ChangeBG.class);
	    startActivityForResult(iChangeBG, 1336);
	}
	
	/**
	 * The chosen background comes from the static ChangeBG.idBG. It must be within 0..15 to index
	 * listBG.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data){    
	    log(requestCode + " : " + resultCode + " " + RESULT_OK);
		// Any other request code or a cancel leaves the background as it is.
		if(requestCode == 1336 && resultCode == RESULT_OK)  {
            // change bg
	    	main_layout.setBackgroundResource(listBG[ChangeBG.idBG]) ;
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}
	 
	/**
	 * Stops the player off the UI thread, then asks the UI thread to exit the process.
	 */
	private void callExit() {
		Toast.makeText(this, "Exiting...", Toast.LENGTH_LONG).show();
		
		new Thread(new Runnable(){ 
			public void run()
			{
				// The worker gets a Looper of its own. Looper.loop below then keeps the thread
				// alive until the process exits.
				Looper.prepare();
				if (mediaPlayer != null) {
					mediaPlayer.stop();
		    		mediaPlayer.release();
		    		mediaPlayer = null;
				}
				
				// exit
				Message m = new Message(); 
				m.what = UPDATE_EXIT ; // indicate exit
				myViewUpdateHandler.sendMessage(m);
			    
				// Never returns, since nothing calls quit on this Looper.
				Looper.loop();
			}
		}).start() ;
	}
	
	/**
	 * Hides the four content screens. The top menu stays visible.
	 */
	private void hideAllLayout() {
		home_layout.setVisibility(View.INVISIBLE);
		list_layout.setVisibility(View.INVISIBLE);
		search_layout.setVisibility(View.INVISIBLE);
		main_layout.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Resets all five menu backgrounds, then highlights and shows the chosen one.
	 */
	private void change_menu_background() {
		button_home.setBackgroundResource(R.drawable.bk);
		button_favorite.setBackgroundResource(R.drawable.bk);
		button_low.setBackgroundResource(R.drawable.bk);
		button_high.setBackgroundResource(R.drawable.bk);
		button_search.setBackgroundResource(R.drawable.bk);

		// Case 2 sets its highlight inside handleClickFavorite. If favorites are empty, every
		// screen stays hidden.
		switch (menuIndex) {
		case 1:
			button_home.setBackgroundResource(R.drawable.bk_pressed);
			home_layout.setBackgroundResource(R.drawable.bg5);
			
			home_layout.setVisibility(View.VISIBLE);
			break;

		case 2:
			// The player view here shows the favorites as a gallery with prev and next.
			handleClickFavorite() ;
			break;

		case 3:
			button_low.setBackgroundResource(R.drawable.bk_pressed);
			list_layout.setBackgroundResource(R.drawable.bg3);

			list_layout.setVisibility(View.VISIBLE);
			
			// Opens the genre list first. Tapping a genre replaces it with that genre's stations.
			category = "1Club.GenresCategory" ;
			isGenresCategoryForLowBandwidth = true ;
			if (fillStation(category, -1)) {
				itla.setListItems(Station);
				mListView.setAdapter(itla);
				mListView.setSelection(0);
			}
			break;

		case 4:
			button_high.setBackgroundResource(R.drawable.bk_pressed);
			list_layout.setBackgroundResource(R.drawable.bg4);
			list_layout.setVisibility(View.VISIBLE);

			category = "1Club.GenresCategory" ;
			isGenresCategoryForLowBandwidth = false ;
			if (fillStation(category, -1)) {
				itla.setListItems(Station);
				mListView.setAdapter(itla);
				mListView.setSelection(0);
			}
			break;

		case 5:
			button_search.setBackgroundResource(R.drawable.bk_pressed);
			search_layout.setBackgroundResource(R.drawable.bg5);
			search_layout.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * Needs a non-empty currentRadioVec with currentFavoriteIndex in range. It stops playback, so
	 * the user presses play again for the new station.
	 */
	private void fillCurrentFavoriteRadioStation() {
		updateSongTitle = false ;
		songTitle.setText("") ;
    	songArtist.setText("") ;
		
		// Releases the old stream before currentRadio changes.
		stopPlayCurrentRadio() ;
		
    	currentRadio = currentRadioVec.get(currentFavoriteIndex) ;
		fillRadioData(currentRadio) ;
		
		isRadioInFavorite = isRadioInFavorite() ;
		if(isRadioInFavorite) {
			mFavorite.setText("Remove From Favorite!") ;
		} else {
			mFavorite.setText("Add To Favorite!") ;
		}
		
		radioTitle.setText(name_) ;
    	radioInfo.setText("Playing Rate: " + rate_) ;
    	
    	// Gallery positions match currentRadioVec indexes here because handleClickFavorite built
    	// mImageIds from it.
    	imgGallery.setSelection(currentFavoriteIndex) ;
    	if(imgAdapter.mImageIds.length == 1) {
    		txtMiddle.setText("1/1");
    	} else {
	    	txtMiddle.setText((currentFavoriteIndex + 1) + "/" + imgAdapter.mImageIds.length);
    	}
    	
	}
	
	/**
	 * Builds the favorites gallery and shows the first favorite. fillStation returns false on an
	 * empty list, and then nothing here changes the screens.
	 */
	private void handleClickFavorite() {
		button_favorite.setBackgroundResource(R.drawable.bk_pressed);
		category = "FavoriteRadioStation" ;
		if (fillStation(category, -1)) {
			// One logo per favorite, in list order, looked up by each station's index.
			int[] mImageIds = new int[currentRadioVec.size()] ;
			for(int k = 0; k < currentRadioVec.size(); k++) {
				Radio temp = currentRadioVec.get(k) ;
				mImageIds[k] = MyUtil.imgIDs[temp.RS_Index] ;
			}
			imgAdapter.mImageIds = mImageIds ;
			imgGallery.setAdapter(imgAdapter);

			// Starts at the first favorite.
			currentFavoriteIndex = 0 ;
			fillCurrentFavoriteRadioStation() ;
			
			// prev and next only show with two or more favorites.
			if(currentRadioVec.size() > 1) {
				prev.setVisibility(View.VISIBLE);
				prev.setEnabled(true);
				next.setVisibility(View.VISIBLE);
				next.setEnabled(true);
			} else {
				prev.setVisibility(View.INVISIBLE);
				prev.setEnabled(false);
				next.setVisibility(View.INVISIBLE);
				next.setEnabled(false);
			}
			
			main_layout.setBackgroundResource(listBG[aRandom.nextInt(16)]) ;
			main_layout.setVisibility(View.VISIBLE) ;
		}
	}
	
	/**
	 * Points currentRadioVec at the chosen list, rebuilds the rows and sets the label. Only an
	 * empty favorite list returns false. genres matters only for the two bandwidth categories, and
	 * callers pass -1 otherwise.
	 */
	private boolean fillStation(String category, int genres) {
		// An unknown category leaves currentRadioVec as it was.
		if (category.equals("FavoriteRadioStation")) {
			if(MyUtil.myFavoriteRadioVec.size() <= 0) {
				MyUtil.showAlert(this, "Warning:", 0,
						"Your favorite category is empty. \nPlease find and add first!", "OK", false);
				return false ;
			}
			currentRadioVec = MyUtil.myFavoriteRadioVec ;
			
		} else if (category.equals("SearchedRadioStation")) {
			currentRadioVec = MyUtil.searchedRadioStationVec ;
			
		} else if (category.equals("1Club.FM-LowBandwidth")) {
			currentRadioVec = MyUtil.loadGenresLowRadioStation(genres) ;
			
		} else if (category.equals("1Club.FM-HighBandwidth")) {
			currentRadioVec = MyUtil.loadGenresHighRadioStation(genres) ;
			
		} else if(category.equals("1Club.GenresCategory")) {
			// In genre mode the rows are genre entries, and a tap passes the row index as genres.
			currentRadioVec = MyUtil.genresCategory ;
		}

		// The rows follow currentRadioVec's order, which the list click handler depends on.
		setRadioStation(currentRadioVec);
		numberOfcurrentRadioStation = currentRadioVec.size() ;
		
		text_list.setCompoundDrawablesWithIntrinsicBounds(
                null,//left
                null,//top
                null,//right
                getResources().getDrawable(listDraw[aRandom.nextInt(3)]));//bottom      
		
		// Example label: "SearchedRadioStation (4)".
		text_list.setText(category + " (" + numberOfcurrentRadioStation + ")") ;
		return true ;
	}
	
	/**
	 * Clears Station and rebuilds one row per station with the station's name.
	 */
	private void setRadioStation(Vector<Radio> RadioStation) {
		Station.clear();
		// Picked once per fill, so every row shares the icon.
		int id = iconList[aRandom.nextInt(3)] ;
		for (int k = 0; k < RadioStation.size(); k++) {
			Radio temp = RadioStation.get(k);
			Station.add(new IconifiedText(temp.RS_Name, getResources()
					.getDrawable(id)));
		}
	}
	
	/**
	 * Pauses without releasing, so play resumes the same stream.
	 */
	private void pauseMediaPlayer() {
		if (mediaPlayer != null) {
			// If the player is still preparing or has stopped, the pause is skipped and the icon
			// stays.
			if(mediaPlayer.isPlaying()) {
				mediaPlayer.pause() ;
				isPlaying = false ;
				updateSongTitle = false ;
				
				Toast.makeText(this, "Paused", Toast.LENGTH_SHORT).show();
				play.setImageDrawable(getResources().getDrawable(R.drawable.i_play));
			}
		}
    }
   
	/**
	 * Sets up the stream for site_ and file_. Preparing happens on a worker thread, and UPDATE_BOX
	 * reports success.
	 */
	private void startMediaPlayer() {
		// Callers reach this only when mediaPlayer is null, so each start builds a new player.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}

		// Must be set before setDataSource and prepare to take effect.
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		// must be less than or equal to 1.0 for both, so curVolume is scaled by maxVolume
		mediaPlayer.setVolume((float) curVolume / maxVolume, (float) curVolume / maxVolume);
		
		// Returning true tells MediaPlayer the error was handled here, so the completion listener
		// set below is not called for it: the player is already released.
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				log("Error in mediaPlayer: (" + what + ") with extra (" + extra + ")");
				MyUtil.showAlert(ClubFM.this, "Error:", 0, "Error in mediaPlayer: (" + what + ") with extra (" + extra + ")", "OK", false);
				
				mediaPlayer.release();
				mediaPlayer = null;
				isPlaying = false ;
				
				play.setImageDrawable(getResources().getDrawable(R.drawable.i_play));
				return true;
			}
		});
		
		// Called when the stream ends. The player is released and the play button reset.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mediaplayer) {
				log("onCompletion: " + mediaplayer.toString()) ;
				MyUtil.showAlert(ClubFM.this, "Error:", 0, "onCompletion: " + mediaplayer.toString(), "OK", false);
				
				mediaPlayer.release();
				mediaPlayer = null;
				isPlaying = false ;
				
				play.setImageDrawable(getResources().getDrawable(R.drawable.i_play));
			}
		});

		// site_ and file_ are joined with nothing between them.
		String url = "http://" + site_ + file_;
		log(url);
		
		try {
			mediaPlayer.setDataSource(context, Uri.parse(url));
			
			// prepare() blocks on the network until the stream is ready, so it runs on its own
			// thread, on this player even if the UI thread has meanwhile let it go. Success is
			// reported to the UI thread as UPDATE_BOX, and the thread then ends.
			final MediaPlayer player = mediaPlayer ;
			new Thread(new Runnable(){ 
				public void run()
				{
					try {
						player.prepare(); 
						player.start(); 
							
						// job finished then call handler to update GUI
						Message m = new Message();				
						m.what = UPDATE_BOX ; // indicate update GUI-h 
						myViewUpdateHandler.sendMessage(m);
						
					} catch (final IOException e) {
						// The UI thread shows the alert and lets go of the player, unless a new one
						// has taken its place.
						myViewUpdateHandler.post(new Runnable() {
							public void run() {
								log("ERROR:" + e.toString());
								MyUtil.showAlert(ClubFM.this, "Error:", 0, e.toString(), "OK", false);
								
								player.release();
								if (mediaPlayer == player)
									mediaPlayer = null;
							}
						});
					} catch (IllegalStateException e) {
						// The UI thread released this player meanwhile, for another station.
					}
				}
			}).start() ;
			
		} catch (IOException e) {
			// setDataSource failed, so the player never reached prepare and is released here.
			log("Error:" + e.toString());
			MyUtil.showAlert(this, "Error:", 0, e.toString(), "OK", false);
			
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	   
    /**
     * Redraws elapsed time and data received, then schedules itself one second later while the
     * player is playing. After a pause or stop, the chain ends at the next tick.
     */
    public void startPlayProgressUpdater() {// update seekBar + txtLeft + txtRight
		
		try {
			// For a live stream, the position counts from the start of this player.
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				totalElapse = mediaPlayer.getCurrentPosition() / 1000;
			} else {
				totalElapse = 0;
			}

			// rate_i is taken as kilobits per second, so this is bytes received. Example: 125 s at
			// 128 gives 125*128*1024/8 = 2,048,000 bytes, shown as "2.00MB". The product is a long,
			// so hours of listening do not overflow it.
			long totalData = (long) totalElapse * rate_i * 1024 / 8;

			// update seekBar
			mSeekBar.setProgress(totalElapse % maxProgressBar); // For new
																// radio-h, we
																// can re-count
																// totalElapse
																// from 0 again
			txtLeft.setText(formatTime(totalElapse));
			txtRight.setText(formatTotal(totalData));

			// Checked again after the redraw, so a stop in between ends the chain.
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				Runnable notification = new Runnable() {
					public void run() {
						startPlayProgressUpdater();
					}
				};
				handler.postDelayed(notification, 1000);
			}
		} catch (Exception e) {
			// nothing...
		}
	}
    
    /**
     * A BACK press starts the exit on its down event, and the event still goes on to the default
     * handling.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
		int keycode = event.getKeyCode();
		switch (keycode) {
		// dispatchKeyEvent sees both the down and the up event of one press, and callExit runs
		// for the down event only, so one exit thread stops the player.
		case KeyEvent.KEYCODE_BACK: // call when BACK button is pressed
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				callExit() ;
			break;
		}
		return super.dispatchKeyEvent(event);
	}
    
    /**
     * Acts only on ringing. Playback does not resume by itself after the call.
     */
    class TeleListener extends PhoneStateListener{
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch(state){
            // pauseMediaPlayer clears updateSongTitle, so title fetches also stop during the call.
            case TelephonyManager.CALL_STATE_RINGING:
            	// When the phone rings => pause the radio.
            	pauseMediaPlayer() ;
            	break;
            	
            default:
        		break;
        	}
      }
    }
    
}
