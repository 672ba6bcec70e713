/*
 * Serializable article record with public fields. The longer constructor fills all fields except
 * short_text, full_text and favourite, which stay null or false; the shorter one fills only id,
 * title, datetime and category_id.
 */
package net.norridex.healthmanagement;

import java.io.Serializable;
import java.util.Date;

public class ArticleObject implements Serializable, Consts{
	
	/**
	 * Changing this value makes previously serialized instances fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 8355326610618266470L;

	public int id;
	
	public String title;
	
	public Date datetime;
	
	public int category_id;
	
	public String short_img;
	
	public String short_descr;
	
	public String short_text;
	
	public String full_text;
	
	public String ad_url;

	public String rss_url;
	
	public String unique_id;
	
	public Date create_date;
	
	public Date edit_date;
	
	public boolean favourite;
	
    /**
     * The date parameter goes into datetime and descr into short_descr.
     */
    public ArticleObject(int id, 
    		String title, 
    		Date date, 
    		int category, 
    		String img, 
    		String descr,
    		String ad_url,
    		String rss_url,
    		String unique_id,
    		Date edit_date,
    		Date create_date) {
        this.id = id;
        this.title = title;
        this.datetime = date;
        this.edit_date = edit_date;
        this.create_date = create_date;
        this.category_id = category;
        this.short_descr = descr;
        this.short_img = img;
        this.ad_url = ad_url;
        this.rss_url = rss_url;
        this.unique_id = unique_id;
    }
    
    public ArticleObject(int id, 
    		String title, 
    		Date date, 
    		int category
			) {
        this.id = id;
        this.title = title;
        this.datetime = date;
        this.category_id = category;
    }
}
