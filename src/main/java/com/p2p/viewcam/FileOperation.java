package com.p2p.viewcam;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class FileOperation {
	
	private static final String TAG = "FileOperation";
	
    /**
     * All recordings go to one fixed folder under external storage.
     */
    private String filepath = Environment.getExternalStorageDirectory() + "/zview/record/";
    /* 文件流 */
    FileOutputStream out = null;
	
	/* 是否初始化完成 */
    boolean mState = false;
    
    /* 文件长度 */
    int nFileLen = 0;
    
    /* 摄像机通道 */
    public int nChannel = 0;

	/**
	 * mState records whether the output stream opened; WriteData does nothing while it is false.
	 */
	public FileOperation(String sUid, int nChannel)//创建io文件的构造
	{
		Log.v(TAG, "filepath =" + filepath);
	    this.nChannel = nChannel;
		if(CreateFile(filepath) == false)
		{
			Log.v(TAG, "create file failed");
			mState = false;
	    }
	    else{
	        mState = true;
	       }
	}

	public boolean CreateFile(String folderPath) 
    {
        boolean result = false;
        
        File file = new File(folderPath);
        if (!file.exists())
        {
        	file.mkdirs();
        }
        
        // File names have second resolution plus the channel, so two recordings of the same
        // channel started in the same second share one name and file.
        String fileName = folderPath + getFileNameWithTime();
        
        File destfile = new File(fileName);
        // If the file exists, it is not recreated; the FileOutputStream below appends to it.
        if (!destfile.exists())
        {
        	try 
        	{
        		destfile.createNewFile();
            } 
        	catch (IOException e) 
        	{
        		e.printStackTrace();
        		return result;
            }
        }
        
        // Checks the folder, not the file, before opening the stream.
        if(file.exists())
        {
			try 
			{
				out = new FileOutputStream(fileName, true);
            } 
			catch (FileNotFoundException e) 
			{
				e.printStackTrace();
				return result;
            }
            if (out != null) 
            {
                result = true;
            }
        }
        return result;
    }
	
	/**
	 * 
	 * 作用: 获得当前文件长度 
	 * 功能: 1.获得当前文件长度
	 */
	public int GetFileLen()
	{
        return nFileLen;
    }
	
	/*
	 * 写入数据
	 */
    public void WriteData(byte[] data, int nSize) 
    {
        if(mState)
        {
            try
            {
            	// A failed write is only logged, and nFileLen then stays unchanged.
            	out.write(data, 0, nSize);
            	// Counts bytes written since this object opened the file, not the size on disk.
            	nFileLen += nSize;
            }
            catch (IOException e)
            {
				e.printStackTrace();
            }
        }
    }
    
    /**
     * 
     * 作用: 关闭文件
     * 功能: 关闭文件
     */
    public void Close()
    {
    	if (out != null)
    	{
    		try 
    		{
    			out.close();
    		} 
    		catch (IOException e) 
    		{
				e.printStackTrace();
    		}
    	}
    }
    
    /**
     * 
     * 作用: 根据时间得到文件名
     * 功能: 根据时间得到文件名
     */
    private String getFileNameWithTime() 
    {
		Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR); // 获取当前年份
        int mMonth = c.get(Calendar.MONTH) + 1;// 获取当前月份
        int mDay = c.get(Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码
        int mHour = c.get(Calendar.HOUR_OF_DAY);// 获取当前小时
        int mMinute = c.get(Calendar.MINUTE);// 获取当前分钟
        int mSec = c.get(Calendar.SECOND);// 获取秒
        String sFmt = "REC_%04d%02d%02d_%02d%02d%02d_CH%02d.264";
        // Example: channel 0 at 09:05:07 on a given date gives REC_yyyymmdd_090507_CH01.264; the
        // channel is 1-based.
        String sName = String.format(sFmt, mYear, mMonth, mDay, mHour, mMinute, mSec, nChannel + 1);
        
        return sName;
    }
}
