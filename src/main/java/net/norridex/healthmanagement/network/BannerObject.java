/*
 * Plain data holder for one banner: its id, image address and target URL.
 */
package net.norridex.healthmanagement.network;

public class BannerObject {

	public int id;

	public String image;

	public String url;
}
