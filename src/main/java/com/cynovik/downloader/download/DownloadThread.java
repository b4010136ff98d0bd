/*
 * Downloads one piece of a remote resource on its own thread and writes the bytes into a shared
 * local file at the matching offset. The constructor opens the file and works out how many bytes
 * this thread owns. Run then picks a whole-file download when block is -1, or a byte-range
 * download otherwise. Each chunk read is written, added to downLength and reported to the
 * FileDownloader through append; range downloads also record their end position with
 * updateLogFile. Failed attempts retry by recursion after a growing sleep, and the outcome reaches
 * the caller through the listener's onFinish or onError.
 */
package com.cynovik.downloader.download;

import com.cynovik.downloader.network.HttpConn;
import com.cynovik.downloader.service.DownloadService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * 此类是用于从服务器上下载数据块文件，并写入到本地文件中。
 * 每一个此类实现一个线程去下载
 */
public class DownloadThread extends Thread{
	private static final String TAG = "DownloadThread";  
	private FileDownloader downloader;
	
	private String downUrl;
	private String postData;
	
	/**
	 * Thread n owns file offsets (n-1)*block through n*block-1, which is how the constructor and
	 * rangeDownload derive positions.
	 */
	private int block;
	/**
	 * Absolute file offset to resume from; rangeDownload advances it after each write, so a retry
	 * continues where the last attempt stopped.
	 */
	private int startPos;
	private int downLength;
	
	private int threadId = -1;
	private boolean finish = false;
	/**
	 * Volatile so that a requestStop call from another thread is seen by the read loop running in
	 * run.
	 */
	private volatile boolean reqStop = false;
	/** 写文件的读写口**/
	private RandomAccessFile saveFile;
	private IDownloadThreadListener listener = null;
	
	// 处理总文件可能不能块整的问题
	private int threadDownloadSize = -1;
	private int totalSize;
	
	/**
	 * 
	 * @param downloader 下载器
	 * @param downUrl 下载地址
	 * @param postData POST数据，为null时使用GET
	 * @param file 保存文件
	 * @param block 块大小，-1表示整文件下载
	 * @param startPos 开始位置
	 * @param threadId 当前线程编号
	 * @param totalSize 文件总大小
	 * @param listener 监听器
	 */
	public DownloadThread(FileDownloader downloader, String downUrl, String postData, File file, int block, int startPos, int threadId, int totalSize, IDownloadThreadListener listener) {
		this.downloader = downloader;
		this.downUrl = downUrl;
		this.postData = postData;
		this.block = block;
		this.startPos = startPos;
		this.threadId = threadId;
		// Bytes of this thread's block already saved; for example block 100, threadId 3 and
		// startPos 230 give 230 - 200 = 30.
		this.downLength = startPos - (threadId - 1) * block;
		this.listener = listener;
		this.totalSize = totalSize;

		if (block != -1)
		{
			// The last thread may get a short share: with totalSize 250, block 100 and threadId 3,
			// 300 > 250, so threadDownloadSize = 250 - 200 = 50. For whole-file downloads it stays
			// -1.
			if (block * threadId > totalSize)
			{
				threadDownloadSize = totalSize - (threadId - 1) * block;
			}
			else
			{
				threadDownloadSize = block;
			}
			
			DownloadService.log("<<<<<<<<block = " + block + ",,,startPos=" + startPos + ",,,threadDownloadSize=" + threadDownloadSize + ",,,threadId=" + threadId + ",,,totalSize=" + totalSize);
		}
		
		if(listener == null) {
			throw new NullPointerException("listener should never be null in download thread");
		}
		
		try {
			this.saveFile = new RandomAccessFile(file, "rw");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// On an open failure, error 1000 goes to the listener and construction still
			// completes, leaving saveFile unset.
			listener.onError(this, 1000);
		}
		DownloadService.log("new DownloadThread threadId: " + threadId + " thread id: " + this.getId());
	}
	

	public void requestStop() {
		reqStop = true;
	}

	public void reqContinue() {
		reqStop = false;
	}
	

	public int getThreadId()
	{
		return threadId;
	}
	
	public boolean isRangeDownload()
	{
		return block != -1;
	}
	
	/**
	 * 线程体
	 */
	public void run() {
		if (block == -1)
		{
			// full download
			fullDownload(0);
		}
		else
		{
			// A range thread whose block is already fully saved makes no request and fires no
			// listener callback.
			if(downLength < block)
			{
				//未下载完成
				rangeDownload(0);
			}
		}
		// The file stays open through the retries and is closed once the thread is done with it.
		try {
			saveFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 下载是否完成
	 * 
	 * @return
	 */
	public boolean isFinish() {
		return finish;
	}

	/**
	 * 已经下载的内容大小
	 * 
	 * @return 如果返回值为-1,代表下载失败
	 */
	public long getDownLength() {
		return downLength;
	}
	
	
	
	/**
	 * 整文件下载
	 */
	private void fullDownload(int tryCnt) 
	{
		// Attempts 0 to MAX_THREAD_RETRY (5) allow six tries. A downLength of -1 marks the failure for getDownLength.
		if (tryCnt > DownloadService.MAX_THREAD_RETRY)
		{
			downLength = -1;
			listener.onError(this, 1003);
			return;
		}
		
		HttpConn cnn = new HttpConn();
		
		try 
		{
        	HttpConn.Header headers[] = new HttpConn.Header[2];
        	headers[0] = new HttpConn.Header("Connection", "Keep-Alive");
        	headers[1] = new HttpConn.Header("User-Agent", DownloadService.USER_AGENT);
        	// A POST is sent only when postData is non-null, and its body is postData encoded with
        	// the platform default charset.
        	InputStream inStream = cnn.doRequest(downUrl, postData == null ? "GET" : "POST" , headers, null, postData == null ? null : postData.getBytes(), null, null);

        	// A null stream falls through past the try to the retry code at the end of the method.
        	if (inStream != null)
        	{
	        	int bytesRead = 0; 
	            byte[] buffer = new byte[1024]; 
	            
	            // Whole-file writes start at offset 0, so the local file mirrors the response from
	            // its first byte.
	            saveFile.seek(0);
	            while (true) 
	            {
	            	bytesRead = inStream.read(buffer, 0, 1024); 
	            	// The stop flag is checked after the read, so the chunk just read when a stop
	            	// arrives is never written.
	            	if (bytesRead == -1 || reqStop) break;
	                
	                saveFile.write(buffer, 0, bytesRead);
	                		
	                downLength += bytesRead;
	                
	                // 通知下载器新增的下载长度
	                downloader.append(bytesRead);
	            }
	            
	            saveFile.close();
	            inStream.close();
	            
	            // Leaving the loop because of a stop keeps finish false and calls neither
	            // callback. The return skips the retry path either way.
	            if(bytesRead == -1)
	            {
					DownloadService.log("full download finish threadId: " + threadId + " thread id: " + this.getId());
		            // 标识此线程下载完成
		            finish = true;
					listener.onFinish(this);
	            }
	            return;
        	}
        	
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		finally
		{
			cnn.releaseRes();
		}
		
		// The retry rewrites from offset 0, so the bytes already counted are taken back.
		downloader.append(-downLength);
		downLength = 0;
		waitRetry(tryCnt+1);
		fullDownload(tryCnt+1);
	}
	
	
	/**
	 * 分段下载
	 */
	private void rangeDownload(int tryCnt) 
	{
		if (tryCnt > DownloadService.MAX_THREAD_RETRY)
		{
			downLength = -1;
			listener.onError(this, 1004);
			return;
		}
		
		HttpConn cnn = new HttpConn();
		
        try 
        { 
        	// The end offset is inclusive and is clipped to the file: block 100, threadId 3 and
        	// totalSize 250 give 299, cut to 249, so startPos 230 requests "bytes=230-249".
        	int realEnd = threadId * block - 1;
        	if (realEnd > totalSize - 1)
        		realEnd = totalSize - 1;

        	DownloadService.log("startPos=" + startPos + ",,,endPos=" + realEnd + ",,,totalSize=" + totalSize);
        	// When startPos is already past realEnd, no request is sent and control goes straight
        	// to the completion check.
        	if (startPos <= realEnd)
        	{
        		HttpConn.Header headers[] = new HttpConn.Header[2];
        		headers[0] = new HttpConn.Header("Range", "bytes=" + startPos + "-" + realEnd);
        		headers[1] = new HttpConn.Header("Connection", "Keep-Alive");
	            
	        	InputStream inStream = cnn.doRequest(downUrl, postData == null ? "GET" : "POST" , headers, null, postData == null ? null : postData.getBytes(), null, null);
        		
	        	if (inStream != null)
	        	{
					
					int bufferSize = (block > 1024)? 1024:block;
		            byte[] buffer = new byte[bufferSize]; 
		            int readLength = bufferSize;
		            
		            saveFile.seek(startPos);
		            
		            while (downLength < block) 
		            {
		            	int ret = inStream.read(buffer, 0, readLength);
		            	if (ret == -1 || reqStop) break;
		
		            	// 接收到数据，重置重试计数
		            	tryCnt = 0;
		            	
		            	saveFile.write(buffer, 0, ret);
		                		
		            	downLength += ret;
		            	startPos += ret;
		                
		                // 通知下载器新增的下载长度
		                downloader.append(ret);
		                
		                // This keeps reads inside the block: with block 100 and downLength 90,
		                // lastBlock is 10, so the next read asks for at most 10 bytes.
		                int lastBlock = block - downLength;
		                if (lastBlock < readLength)
		                {
		                	readLength = lastBlock;
		                }
		            }
		            
		            inStream.close();
	        	}
	        	else
	        	{
	        		if (!reqStop)
	        		{
	        			DownloadService.log("download thread inputstream is null, will retry!");
	        			tryCnt++;
						
		        		// release conn and wait 
		        		cnn.releaseRes();
		        		waitRetry(tryCnt);	
	        			rangeDownload(tryCnt);
		        		return;
					}
	        	}
        	}
        	
			DownloadService.log("downLength=" + downLength + ",,threadDownloadSize=" + threadDownloadSize);
			// 记录此线程下载结束时的state状态
			downloader.updateLogFile(threadId, block * (threadId - 1) + downLength);
			// threadDownloadSize is 0 when the earlier blocks already cover the whole file,
			// leaving this thread nothing to fetch.
			if (downLength == threadDownloadSize || threadDownloadSize == 0)
			{
				DownloadService.log("range download finish threadId: " + threadId + " thread id: " + this.getId());
				saveFile.close();
				// 标识此线程下载完成
			    finish = true;
				listener.onFinish(this);
			}
			else
			{
				// A short read retries unless a stop was requested; a stopped thread leaves finish
				// false and calls neither callback.
				if (!reqStop)
				{
					DownloadService.log("download thread getDate not complete, will retry!");
					tryCnt++;
		    		// release conn and wait 
		    		cnn.releaseRes();
		    		waitRetry(tryCnt);
					rangeDownload(tryCnt);
				}
			}

        } catch (Exception e) 
        { 
        	// Exceptions also retry unless stopping. Once tryCnt passes MAX_THREAD_RETRY, the next
        	// call sets downLength to -1 and reports 1004.
        	if (!reqStop)
			{
				DownloadService.log("download thread has exception, will retry:" + e.getMessage());
				tryCnt++;
				waitRetry(tryCnt);
	        	rangeDownload(tryCnt);
			}
        }
        // 异常结束时，也释放连接
        finally
        {
        	cnn.releaseRes();
        }
	}
	
	private void waitRetry(int tryCnt)
	{
		// 遇到网络异常时，Sleep(n*2)秒，n为第几次尝试
		try {
			// An interrupt only ends the wait early; the caller still goes on to retry.
			Thread.sleep(2000*tryCnt);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		DownloadService.log("download thread " + Thread.currentThread().getId() + " retrying: " + tryCnt);
	}

	/**
	 * Callbacks for the thread's outcome: onFinish after a complete download; onError with 1000
	 * when the file cannot be opened, 1003 when whole-file retries run out, and 1004 when range
	 * retries run out.
	 */
	public interface IDownloadThreadListener {
		void onFinish(DownloadThread thread);
		void onError(DownloadThread thread, int errorId);
	}
}
