package com.wang.Distributor;

import java.util.concurrent.ConcurrentHashMap;

public class MatDistributor extends Distributor<Data> {
	
	/**** Available Configuration ****/
	
	public String captureMode;
	public String installMode;
	
	
	private static MatDistributor _defaultInstance;
	
	private MatDistributor()
	{
		super();
		// super() has already run applyConfig("video"), so the instance starts in video mode.
		_defaultInstance = this;
	}
	
	public static MatDistributor getDefaultInstance()
	{
		if (_defaultInstance == null)
			_defaultInstance = new MatDistributor();
		
		return _defaultInstance;
	}

	@Override
	public boolean applyConfig(String configName) {
		/**
		 * Apply given configuration to this distributor. we will largely determine
		 * which data pipe is opened or blocked based on given setting. 
		 */
		synchronized (this) 
		{
			// Pipes read captureMode in isOpened, so it must be set before either pass.
			captureMode = configName;
			/**** adjust passthrough/blocked maps based on latest configuration ****/
			
			ConcurrentHashMap<String,Pipe<Data>> stagingList = 
					new ConcurrentHashMap<String, Pipe<Data>>();
			// extract pipes that will turn into blocked mode into staging list. 
			for (String name : passthroughPipes.keySet())
			{
				Pipe<Data> p = passthroughPipes.get(name);
				if (p != null && !p.isOpened(this))
				{	
					// Newly closed pipes go to a staging map, not straight into blockPipes, so the
					// second pass does not re-check them.
					stagingList.put(name, p);
					passthroughPipes.remove(name);
				}
			}
			// extract pipes which will turn into pass through mode into passthrough list.
			for (String name : blockPipes.keySet())
			{
				Pipe<Data> p = blockPipes.get(name);
				if (p != null && p.isOpened(this))
				{
					passthroughPipes.put(name, p);
					blockPipes.remove(name);
				}			
			}
			// insert all pipe in staging list back to blocked list.
			blockPipes.putAll(stagingList);
			
			// Any string is accepted; a mode other than "video" or "loi" blocks every Video and
			// LOI pipe.
			return true;
		}		
	}	
}
