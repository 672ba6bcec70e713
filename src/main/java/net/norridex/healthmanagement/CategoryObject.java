/*
 * Serializable category with id, name, icon resource and count, ordered by id.
 */
package net.norridex.healthmanagement;

import java.io.Serializable;

public class CategoryObject implements Comparable<CategoryObject>, Serializable {
	
	private static final long serialVersionUID = -8136055208736277285L;

	public int id;
	public String name;
	public int iconRes;
	public int count;
	
	public CategoryObject(int id, String name, int icon, int count){
		this.id = id;
		this.name = name;
		this.iconRes = icon;
		this.count = count;
	}
	
	public CategoryObject(int id, String name, int count){
		this.id = id;
		this.name = name;
		this.count = count;
		// Without an icon, the platform's ic_menu_send drawable is used.
		this.iconRes = android.R.drawable.ic_menu_send;
	}
	
	@Override
	public int compareTo(CategoryObject another) {
		// Comparing ids rather than subtracting them gives -1, 0 or 1 with no overflow; for ids 3
		// and 5 the result is -1.
		int i;  
        if(this.id > another.id) i=1;  
        else if(this.id < another.id) i=-1;  
        else  i=0;  
        return i;  
	}
}
