/*
 * Holds shared compile-time values: base addresses of the picture service, keys for personal-data
 * properties, the local database name and version, table and column names, integer codes for
 * booleans and personal-data types, pregnancy day counts, display colours, PDF file names and a
 * package name. Classes read them directly or by implementing the interface; nothing here holds
 * state or runs code.
 */
package com.valdatix.baby.community.util;

/**
 * The <code>Constants</code> interface is where all constants are handled.
 * 
 */
public interface Constants {

	/**
	 * Both base addresses end with a slash, so path segments can be appended directly.
	 */
	public static final String URL_REST_PICTURE_SERVICES="http://server.example:8181/WBEB/ws/pictureservice/";
	public static final String _URL_REST_PICTURE_SERVICES="http://192.168.178.111:8080/WBEB/ws/pictureservice/";



	/* -------------------------------------------
	 * Properties
	 * ------------------------------------------*/
	public static final String PD_KEY_DISCLAIMER="disclaimer";
	public static final String PD_KEY_NAME="name";
	public static final String PD_KEY_BIRTHDATE="birthdate";
	public static final String PD_KEY_FERTILIZATION="fertilization";
	public static final String PD_KEY_START="start";
	public static final String PD_KEY_WEIGHT="weight";

	/* -------------------------------------------
	 * DATABASE
	 * ------------------------------------------*/
	public static final int DATABASE_VERSION = 6;
	public static final String DATABASE_NAME = "babydb";

	/**
	 * Each TABLE_ constant is followed by the column names of that table, which share a short
	 * prefix.
	 */
	public static final String TABLE_PREGNANCY_DATES = "pregnancy_dates" ;
	public static final String SS_KEY = "ss_key" ;
	public static final String SS_VALUE = "ss_value" ;

	public static final String TABLE_KNOWLEDGE_BASE = "knowledge_base" ;
	public static final String KB_ID = "kb_id" ;
	public static final String KB_PARENT = "kb_parent" ;
	public static final String KB_NAME = "kb_name" ;
	public static final String KB_CONTENT = "kb_content" ;
	public static final String KB_POS = "kb_pos" ;

	public static final String TABLE_PERSONAL_DATA = "personal_data" ;
	public static final String PD_KEY = "pd_key" ;
	public static final String PD_VALUE = "pd_value" ;
	public static final String PD_TYPE = "pd_type" ;
	public static final String PD_REL_SST = "pd_rel" ;
	public static final String PD_NAME = "pd_name" ;
	public static final String PD_DESC = "pd_desc" ;

	public static final String TABLE_CHECKLIST = "checklist" ;
	public static final String CL_ID = "cl_id" ;
	public static final String CL_CHECKED = "cl_checked" ;
	public static final String CL_ITEM_NAME = "cl_item_name" ;
	public static final String CL_ITEM_DESC = "cl_item_desc" ;
	public static final String CL_LIST_NAME = "cl_list_name" ;

	public static final String TABLE_SETTINGS = "settings";
	public static final String PS_DONE = "ps_done" ;
	public static final String PS_NAME = "ps_name" ;
	public static final String PS_DESC = "ps_desc" ;
	public static final String PS_SST = "ps_sst" ;
	public static final String PS_OWN = "ps_own" ;


	/**
	 * Booleans are stored as integers, true as -1 and false as 0, so a true check must compare
	 * with -1 and not 1.
	 */
	public static final int BOOLEAN_TRUE = -1 ;
	public static final int BOOLEAN_FALSE = 0 ;

	/**
	 * Integer codes stored in the PD_TYPE column.
	 */
	public static final int PD_TYPE_STRING = 1;
	public static final int PD_TYPE_INT = 2;
	public static final int PD_TYPE_TIME = 3;
	public static final int PD_TYPE_CONFIRM = 4;

	public static final int PREGNANCY_NUMBER_OF_SSTS =  280;
	public static final int PREGNANCY_DAYS_BEFOR_FERTIL = 14;

	/**
	 * Colours in #RRGGBB hex form, which Color.parseColor accepts.
	 */
	public static final String COLOR_GIRL="#F5A9F2";
	public static final String COLOR_BOY="#A9D0F5";
	public static final String COLOR_UNKNOWN="#A9A9F5";

	/* -------------------------------------------
	 * DOWNLOAD
	 * ------------------------------------------*/
	public static final String PDF_SGB = "sgb.pdf";
	public static final String PDF_BBHV = "bbhv.pdf";
	public static final String PDF_SCHKG = "schkg.pdf";
	public static final String PDF_BEEG = "beeg.pdf";
	public static final String PDF_MUSCHG = "muschg.pdf";
	public static final String PDF_MUSCHELTZV = "muscheltzv.pdf";

	/**
	 * Package name of a separate app, not of this one.
	 */
	public static final String DONATE_PACKAGE="com.valdatix.jumpfull";

}
