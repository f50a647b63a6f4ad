/*
 * Holds three unrelated static helpers: main prints the values of a small Hashtable in its
 * enumeration order, BinaryToHexString formats bytes as hex, and getDate parses hyphen-separated
 * date text.
 */
package com.wang;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class Decode {

	private static String hexStr = "0123456789ABCDEF";

	static public void main(String[] args)
	{
		Hashtable<String, Integer> map=new Hashtable<String, Integer>();
		map.put("abs", 2);
		map.put("aaa", 0);
		map.put("11", 1);
		Enumeration<String> e= map.keys();
		while(e.hasMoreElements()){
			System.out.println(map.get(e.nextElement()));
		}
	}
	
	/**
	 * Each byte becomes two uppercase hex digits, high nibble first, joined by colons: {0x0A,
	 * (byte) 0xFF} gives "0A:FF" and an empty array gives "". Masking before the shift keeps
	 * negative bytes from sign-extending.
	 */
	public static String BinaryToHexString(byte[] bytes){
        String result = "";
        String hex = "";
        for(int i=0;i<bytes.length;i++){
            hex = String.valueOf(hexStr.charAt((bytes[i]&0xF0)>>4));
            hex += String.valueOf(hexStr.charAt(bytes[i]&0x0F));
            result +=hex;
            if(i<bytes.length-1){
            	result+=":";
            }
        }
        return result;
}
	
	public static Date getDate(String date){
		Date d=null;
		String format="";
		
		// The hyphen count picks the pattern, from year only at 0 to seconds at 5; any other count
		// returns null.
		int count=date.split("-").length-1;
		
		if(count==0){
			format="yyyy";
		}else if(count==1){
			format="yyyy-MM";
		}else if(count==2){
			format="yyyy-MM-dd";
		}else if(count==3){
			format="yyyy-MM-dd-HH";
		}else if(count==4){
			format="yyyy-MM-dd-HH-mm";
		}else if(count==5){
			format="yyyy-MM-dd-HH-mm-ss";
		}			
			
		if(format.equals(""))
			return null;
			
			SimpleDateFormat sdf=new SimpleDateFormat(format);
			
			try {
				d=sdf.parse(date);
				// reject dates that do not round-trip exactly
				String temp= sdf.format(d);
				if(!temp.equals(date)){
					return null;
				}
			} catch (ParseException e) {
				e.printStackTrace();
				return null;
			}
		return d;
		
	}
	
	}
