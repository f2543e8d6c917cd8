/*
 * Java side of two native libraries that load once, when the class initializes. Callers reach the
 * native playback and save methods through a lazily created single instance, which stays null when
 * loading failed. The int constants name small integer codes, and playSound and saveSound take
 * such a code as their last argument.
 */
package com.torridex.voicechanger;

public class JNIInterface
{
	private static JNIInterface instance = null;
	
	private static boolean libraryLoaded = false;
	
	/**
	 * Loads fmod first, then vcmain. An UnsatisfiedLinkError from either is only printed and
	 * leaves libraryLoaded false, so the class still initializes and getInstance later returns
	 * null.
	 */
	static
	{
		try
		{
			System.loadLibrary("fmod");
			System.loadLibrary("vcmain");
			libraryLoaded = true;
			
		}
		catch (UnsatisfiedLinkError e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the cached instance when there is one. Otherwise it builds one and keeps it only if
	 * the libraries loaded, so after a failed load every call returns null.
	 */
	public static JNIInterface getInstance()
	{			
		if (instance != null)
			return instance;
		
		try 
		{		
			instance = new JNIInterface();		
			if(!libraryLoaded)
			{
				instance = null;
			}
		} 
		catch (UnsatisfiedLinkError e) 
		{			
			e.printStackTrace();
			instance = null;
			
		} 
		catch (ExceptionInInitializerError e) 
		{			
			e.printStackTrace();
			instance = null;
			
		}
		
		return instance;
	}
	
	
	//此会初始化fmod
	public native int initFmod();
	
	//此方法会释放FMOD
	public native int releaseFmod();
	
	//此方法会将所有添加特效的声音释放掉
	public native int freeAll();
	
	public static final int CODE_R 	= 0;
	public static final int CODE_T 	= 1;
	public static final int CODE_Q 	= 2;
	public static final int CODE_O 	= 3;
	public static final int CODE_E 	= 4;
	public static final int CODE_F 	= 5;
	public static final int CODE_G 	= 6;
	public static final int CODE_H 	= 7;
	public static final int CODE_I 	= 8;
	public static final int CODE_J 	= 9;
	public static final int CODE_K 	= 10;
	public static final int CODE_L 	= 11;
	public static final int CODE_M 	= 12;
	public static final int CODE_N 	= 13;
	
	public static final int CODE_W  = 14;

	public static final int CODE_P 	= 15;
	public static final int CODE_X 	= 16;	
	public static final int CODE_Y 	= 17;	
	public static final int CODE_S 	= 18;		
	public static final int CODE_U 	= 19;	
	public static final int CODE_V 	= 20;		
	
	/**
	 * These four reuse the values 0 to 3, so CODE_A equals CODE_T and CODE_B equals CODE_R, and a
	 * code argument cannot tell the two sets apart.
	 */
	public static final int CODE_A 	= 1;
	public static final int CODE_B 	= 0;
	public static final int CODE_C 	= 2;
	public static final int CODE_D 	= 3;
	
	public native int playSound(String pathName,int code);
	
	public native boolean isPlaying();
	
	public native int pauseSound();
	
	public native int resumeSound();
	
	public native int stopSound();
	
	public native int finishPlay();
	
	/**
	 * SaveTask treats a result of 0 as success, and only then calls finishSave and encodes the
	 * target file.
	 */
	public native int saveSound(String sourceFileName,String targetFileName,int code);
	
	public native int finishSave();
	
	public native boolean isSaving();
}
