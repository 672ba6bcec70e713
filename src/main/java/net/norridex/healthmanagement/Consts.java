package net.norridex.healthmanagement;

/**
 * Classes implement this interface so they can use these names unqualified.
 */
public interface Consts {
	
	   public static final String PARAM_CATEGORY 	= "category";
		
		public static final String PARAM_LIMIT 		= "limit";
		
		public static final String PARAM_FROM 		= "from";
		
		public static final String PARAM_ACTION 	= "action";
		
		public static final String PARAM_ID 		= "id";
		
		public static final String PARAM_TEXT 		= "text";
		
		public static final String PARAM_REPEAT		= "repeat";
		
		// extra keys
		public static final String EXT_UNIQUE_ID 	= "EXT_UNIQUE_ID";
		
		public static final String EXT_ID 			= "EXT_ID";

		public static final String EXT_POSITION 	= "EXT_POSITION";
		
		public static final String EXT_CATEGORY 	= "EXT_CATEGORY";
		
		public static final String EXT_ADS 			= "EXT_ADS";
		
		public static final String EXT_BANNERS 		= "EXT_BANNERS";
		
		public static final String EXT_TEXT 		= "EXT_TEXT";

		// default limit for loading articles
		public static final int DEFAULT_LIMIT 		= 5;
		
		/**
		 * A "from" of 0 marks the first page; the loaders show empty-list text only then.
		 */
		public static final int DEFAULT_FROM 		= 0;

		// message what codes
		public static final int MSG_MAP 			= 1;
		
		public static final int MSG_LIST 			= 2;
		
		public static final int MSG_CAT 			= 3;
		
		// predefined date formats
		public final static String DATE_FORMAT 			= "dd.MM.yyyy HH:mm:ss";
		
		// MMMM is the locale's full month name.
		public final static String DATE_FORMAT_FOR_LIST = "dd MMMM HH:mm";

		/**
		 * With the year first, these strings sort in time order as plain text.
		 */
		public final static String DATE_FORMAT_FOR_BASE = "yyyy.MM.dd HH:mm:ss";
		
}
