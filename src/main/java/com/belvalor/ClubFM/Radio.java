/*
 * Holds one radio station's index, name, site, file and rate. The one-argument constructor makes a
 * name-only entry with index -1 and empty strings.
 */
package com.belvalor.ClubFM;

public class Radio {  
	public int RS_Index;
	public String RS_Name;
	public String RS_Site;
	public String RS_File;
	public String RS_Rate;

	public Radio(int Index, String Name, String Site, String File, String Rate) { 		
		RS_Index = Index;
		RS_Name = Name;
		RS_Site = Site; 
		RS_File = File; 
		RS_Rate = Rate; 			
	} 
	public Radio(String Name) { 		
		RS_Index = -1;
		RS_Name = Name;
		RS_Site = ""; 
		RS_File = ""; 
		RS_Rate = ""; 			
	} 
}
