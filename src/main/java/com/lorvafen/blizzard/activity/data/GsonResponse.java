/*
 * Holder that pairs a response's func tag with parsed Categories and Shares.
 */
package com.lorvafen.blizzard.activity.data;

public class GsonResponse {

	public String func;
	public Categories categories;
	public Shares shares;
	public GsonResponse(){
		
	}
}
