/*
 * Shows a gallery of background images and, when one is tapped, stores its zero-based position in
 * the static idBG, returns RESULT_OK and closes. It also holds radio helpers. saveFavorite writes
 * MyUtil.myFavoriteRadioVec into SharedPreferences as one delimited string. isURLRadioOK probes a
 * stream URL with a raw HTTP GET over a socket: readResponseCode parses the status line,
 * readHeaders collects the header lines, and both read through readLine.
 */
package com.belvalor.ClubFM;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Gallery;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Random;

public class ChangeBG extends Activity {
	/**
	 * Static, so the chosen position outlives this finished activity and other classes can read
	 * it.
	 */
	public static int idBG = 0;	
	private boolean debug = false;	
	private Gallery imgGallery = null;		
	private ImageAdapter imgAdapter = null; 

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.change_bg);
		
		setTitle(getString(R.string.app_name) + " - Change BackGround");
		
		// image gallery
		imgGallery = (Gallery) findViewById(R.id.image_gallery);
		imgAdapter = new ImageAdapter(this);
		// The image IDs are replaced before setAdapter, so the gallery's count and images come
		// from ClubFM.listBG.
		imgAdapter.mImageIds = ClubFM.listBG;
		imgGallery.setAdapter(imgAdapter);
		imgGallery.setAnimationDuration(3000);
		imgGallery.setSpacing(0);		
		// The starting selection is a random position from 0 to 15.
		imgGallery.setSelection(new Random().nextInt(16));
		imgGallery.setUnselectedAlpha(0.5F);
		imgGallery.setGravity(Gravity.CENTER_VERTICAL);
		imgGallery.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				Toast.makeText(ChangeBG.this, "" + (position+1), Toast.LENGTH_SHORT).show();					
				// Position is zero-based while the toast shows position+1, so tapping the third
				// image shows "3" and stores 2.
				idBG = position;  	
				setResult(RESULT_OK);
				finish();
			}
		});
		
		imgGallery.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View childView, int position, long id) {
				// Refreshing the adapter makes getView run again, so every image is resized by its
				// distance from the newly selected item.
				imgAdapter.notifyDataSetChanged();
			}

			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
	}	
	///////////////////////////////////////////////////////////////////////////////////////
	//                                     Save Favorite List                            // 
	///////////////////////////////////////////////////////////////////////////////////////
	private static final String FAVORITE = "MY_FAVORITE";
	private void saveFavorite() {
		try {
			SharedPreferences settingfile = getSharedPreferences(FAVORITE, Activity.MODE_PRIVATE);			

			// Save myFavorite
			SharedPreferences.Editor settings = settingfile.edit();
			StringBuffer buffer = new StringBuffer("");
			for (int k = 0; k < MyUtil.myFavoriteRadioVec.size(); ++k) {
				Radio temp = MyUtil.myFavoriteRadioVec.get(k); 
				// Each radio becomes fields joined by "%" and closed by "#", e.g.
				// "3%Name%site%file%128#"; an empty list stores "".
				String tempStr = String.valueOf(temp.RS_Index) + "%" +
							   	 temp.RS_Name + "%" +
				   				 temp.RS_Site + "%" +
				   				 temp.RS_File + "%" +
				   				 temp.RS_Rate;
				buffer.append(tempStr + "#"); // %=parameters, #=each radio
			}			
			settings.putString(FAVORITE, buffer.toString());
			// commit writes the change to storage before returning.
			settings.commit();    // don't forget!
		} catch (Exception e) {
			// Failures are swallowed and logged only when debug is true.
			if (debug) Log.e(getString(R.string.app_name), "In saveFavorite(): " +e.toString());
		} 
	}
	
	///////////////////////////////////////////////////////////////////////////////////////
	//                               URL Checking for Radio Site                         // 
	///////////////////////////////////////////////////////////////////////////////////////
	public String isURLRadioOK(String aURL) {
		// Stays "" when any IOException occurs; on success it becomes
		// "host:port%file%bitrate%type".
		String ret = "";
		Socket audioSocket = new Socket();
		try {
			int index1 = aURL.indexOf(':',8);
			int index2 = aURL.indexOf('/',8);
			String host;
			String file = "/";
			int port;
			// A colon after the first slash is in the file, not a port.
			if (index1 != -1 && (index2 == -1 || index1 < index2)) {
				host = aURL.substring(7,index1);
				if (index2 != -1) {
					port = Integer.parseInt(aURL.substring(index1+1,index2));
					file = aURL.substring(index2);
				} else {
					port = Integer.parseInt(aURL.substring(index1+1));
				}
			} else {
				// With no port in the URL, the HTTP default 80 is used.
				port = 80;
				if (index2 != -1) {
					host = aURL.substring(7,index2);
					file = aURL.substring(index2);
				} else {
					host = aURL.substring(7);
				}
			}
			if (debug) Log.e(getString(R.string.app_name), "host=" + host + 
					                                       " port=" + port +  
					                                       " file=" + file);
			
			InetSocketAddress socketAddr = new InetSocketAddress(host, port);
			// Gives up after 3000 ms, on connecting and on each read.
			audioSocket.connect(socketAddr, 3000);
			audioSocket.setSoTimeout(3000);
			DataInputStream dis = new DataInputStream(new BufferedInputStream(audioSocket.getInputStream()));
			DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(audioSocket.getOutputStream(), 512));
			// The blank line after the User-Agent header ends the request.
			dos.write(("GET " + file + " HTTP/1.1\r\nUser-Agent: Profile/MIDP-1.0 Configuration/CLDC-1.0\r\n\r\n").getBytes());
			dos.flush();
			String[] resp = readResponseCode(dis);
			// resp[1] holds the status code, so any non-200 reply jumps to the catch and "" is
			// returned.
			if ( !"200".equals(resp[1]) ) {
				throw new IOException("Response Code = " + resp[1]);
			}
			Hashtable<String, String> headers = readHeaders(dis);
			String type="audio/mpeg";
			// get bitrate and type
			String icy_br = headers.get("icy-br"); 
			// readHeaders lowercases keys, so this lowercase lookup matches the header whatever
			// its case.
			if (headers.containsKey("content-type")) type = headers.get("content-type");
			ret = host +":"+port+"%"+file+"%"+icy_br+"%"+type;
			if (debug) Log.e(getString(R.string.app_name), ret);
			dos.close();
			dis.close();
		} catch (IOException e) {
			if (debug) Log.e(getString(R.string.app_name), "IOException: " + e.toString());
		} finally {
			// Closing the socket also closes its streams, on every path.
			try { audioSocket.close(); } catch (IOException e) { }
		}
		return ret;
	}

	/**
	 * Reads one byte at a time and never keeps '\r'. Before the first '\r', a '\n' is kept as
	 * text. After a '\r', the next '\n' ends the line. At end of stream it returns whatever was
	 * collected.
	 */
	private String readLine(DataInputStream dis) throws IOException {
		StringBuffer sb = new StringBuffer();
		char waitFor = '\r';
		for (;;) {
			int ch = dis.read();
			if (ch == -1) break;
			if ('\r' == (char) ch) {
				waitFor = '\n';
			} else if (waitFor == (char) ch) {
				break;
			} else {
				sb.append((char) ch);
			}			
		}
		return sb.toString();
	}
	
	private String[] readResponseCode(DataInputStream dis) throws IOException {
		// A token is stored only when a space follows it, so "HTTP/1.1 200 OK" yields
		// ret[0]="HTTP/1.1" and ret[1]="200", while ret[2] stays null.
		String[] ret = new String[3];		
		String line = readLine(dis);
		int first = 0;
		int last = line.indexOf(' ');			
		int idx = 0;
		while ( last != -1 && idx < 3 ) {
			ret[idx] = line.substring(first,last);
			first = last + 1;
			last = line.indexOf(' ',first);
			idx++;
		}
		if (debug) Log.e(getString(R.string.app_name), "line=" + line + " ret=" + ret[1]);
		return ret;
	}
	
	private Hashtable<String, String> readHeaders(DataInputStream dis) throws IOException {
		Hashtable<String, String> hash = new Hashtable<String, String>(10);
		String line = readLine(dis);
		// An empty line ends the headers, and so does end of stream, because readLine then returns
		// "".
		while ( !"".equals(line) ) {
			int idx = line.indexOf(':');
			// A line without a colon is no header and is skipped.
			if (idx != -1) {
				String key = line.substring(0,idx).trim().toLowerCase();
				String val = line.substring(idx+1).trim();
				// A repeated header key overwrites the earlier value.
				hash.put(key, val);
				if (debug) Log.e(getString(R.string.app_name), "key=" + key + " val=" + val);
			}
			line = readLine(dis);
		}
		return hash;
	}	
}
