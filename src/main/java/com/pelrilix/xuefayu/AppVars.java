/*
 * Keeps one lazily created, process-wide instance whose hideAd flag is overwritten with the
 * server's hide_ad value.
 */
package com.pelrilix.xuefayu;

public class AppVars {
	private static AppVars singleton = null;
	public String hideAd = "1";
	
	public static AppVars getInstance()
    {
		synchronized (AppVars.class) {
			  if(singleton == null)
			   {
				  singleton = new AppVars();
			   }
			} 
        return singleton;
    }
}
