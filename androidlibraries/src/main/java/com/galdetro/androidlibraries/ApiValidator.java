/*
 * Builds a hex key string from an app id and an instance id, and derives a device instance id from
 * the Wi-Fi MAC address. validateApi draws a random four-digit number and splits it into two XOR
 * keys. It then joins three parts: the encoded app id, the encoded number and the encoded instance
 * id. generateInsatnceID needs a Context that can provide the Wi-Fi service.
 */
package com.galdetro.androidlibraries;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Random;
import java.util.UUID;

public class ApiValidator 
{	
	private int randomNumberGenerator()
	{
		int num =0;
		int diff =7980;
		Random rand= new Random();
		num =rand.nextInt();
		// Redraws until the value is non-negative, so the modulo below cannot give a negative
		// remainder.
		while (num < 0)
		{
			num =rand.nextInt();
		}
		// always a four-digit number in the range 2020..9999
		return (num %diff) + 2020;
	}
	
	
	private int[] keyGenerator(int num)
	{
		int[] keys =new int[2];
		String numString ="" + num;
 
		// Splits the four digits into two two-digit keys; for 4387 this gives 43 and 87, so the
		// caller must pass a number of at least four digits.
		String evenString = numString.substring(0, 2);
		String oddString = numString.substring(2, 4);
 
		keys[0] = Integer.parseInt(evenString);
		keys[1] = Integer.parseInt(oddString);
 
		return keys;
	}
	
	
	private String encodeData(String data, int evenKey, int oddKey)
	{
		String result ="";
		int size=data.length();
		char ch;
		char xoredChar;
		String temp ="";
 
		for(int i=0;i< size;i++)
		{
			ch =data.charAt(i);
			// Even positions use the first key and odd positions the second; for 'A' (65) at index
			// 0 with key 43, 65 ^ 43 = 106, written as "6a". Results above 255 produce more than
			// two hex digits.
			if(i%2 ==0)
			{
				xoredChar = (char) ((int) ch ^ evenKey);
			}
			else
			{
				xoredChar = (char) ((int) ch ^ oddKey);
			}
		    if(xoredChar ==(char)0)
		    {
				result +="00";
		    }
		    else
		    {
          		temp =Integer.toHexString((int) xoredChar );
		    	
		    	if(temp.length() ==1)
		    	{
		    		temp ="0" + temp;
		    	}
		    	result += temp; 		    	
		    }	    
		}	 
		return  result;
	}
	
	private String encodeRandomNumber(int num)
	{
		String random ="" + num;
		String result = "";
 
	    char ch;
	    char res;
	    String temp ="";
 
		char key = 65;
	    for(int i=0; i< random.length();i++)
	    {
	    	ch =random.charAt(i);
	    	// Each digit is XORed with 65, so '4' (52) becomes 117, written "75", and a four-digit
	    	// number yields eight hex characters.
	    	res = (char) ((int) ch ^ key);
	    	if(res ==(char)0)
	    	{
	    		result += (char)0 +"";
	    	}
	    	else
	    	{
	    		temp =Integer.toHexString((int) res);
	    		if(temp.length() ==1)
	    		{
	    			temp ="0" + temp;
	    		}
	    		result +=temp;
	    	}
	    } 
		return result; 		
	}
	
	public String generateInsatnceID(Context context)
	{
		UUID id ;
		
		WifiManager wifiMan = (WifiManager) context.getSystemService(
		Context.WIFI_SERVICE);
 
		WifiInfo wifiInfo = wifiMan.getConnectionInfo();
 
		int currState =-1;
		currState =wifiMan.getWifiState();
		// Wi-Fi is switched on only if it was disabled, and the check below switches it back off
		// after the address is read.
		if(currState ==WifiManager.WIFI_STATE_DISABLED)
		{
			wifiMan .setWifiEnabled(true);			
		}
 
		String address =wifiInfo.getMacAddress();
 
		int id1 = address.hashCode();
		int id2 =id1 +10;
		int id3 =id2+10;
		int id4 =id3+10;
 
		// The products are computed in int and then widened, so they wrap as int values; the two
		// longs become the UUID's high and low halves.
		long instanseID1 =(id4 *10) + id3;
		long instanseID2 =(id2 *10) + id1;
 
		id = new UUID( instanseID1, instanseID2);
 
		if(currState ==WifiManager.WIFI_STATE_DISABLED)
		{
			wifiMan .setWifiEnabled(false);			
		}
 
		return id.toString();
	}
	
	public String validateApi(String appId,String instanceID)
	{
		String apiKey= "";
		int randomNumber =-1;
		int[] keys= new int[2];
		randomNumber = randomNumberGenerator();
		keys = keyGenerator(randomNumber);
		
		try
		{
		String newappId = new String( appId.getBytes("UTF-8"), "UTF-8");
		String newinstanceId = new String(instanceID.getBytes("UTF-8"), "UTF-8");
		
		apiKey = encodeData(newappId,keys[0],keys[1]);
		apiKey += encodeRandomNumber(randomNumber);
		apiKey +=encodeData(newinstanceId,keys[0],keys[1]);
		}
		catch(Exception ex){}
        
		// On an exception the partly built key is returned, or an empty string if it failed before
		// the first encoding.
		return apiKey;
	}
	

}
