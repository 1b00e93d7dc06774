/*
 * Downloads one page or session reply over HTTP(S) on a worker thread and keeps finished pages in
 * a BlockCache that readers query by index. startDownload records the request and starts a thread.
 * Its run calls processRequest, runDownload and then downloadPage. downloadPage loops over
 * requests: readResponse fills rawBuffer, checkServerError vets the reply, parseHeaders finds
 * where the payload starts, and the payload is appended to data until totalLength bytes have
 * arrived. The result is written to status before busy drops to false, and flush must clear status
 * before another startDownload is accepted.
 */
package jp.co.telteno.android.bsreaderfors.download;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import jp.co.telteno.android.bsreader.cache.BlockCache;
import jp.co.telteno.android.bsreader.cache.BlockReader;
import jp.co.telteno.android.bsreader.dialog.ContentsFile;
import jp.co.telteno.android.bsreader.dialog.HeaderTables;
import jp.co.telteno.android.bsreader.error.ErrorCode;
import jp.co.telteno.android.bsreader.error.StoryException;

public class PageDownloader extends BlockReader implements Runnable, HeaderTables
{
	/**
	 * Header line prefixes; parseHeaderLines stores each value at the same index, so slot 0 holds
	 * the total length, slot 1 the VU value and slot 2 the KEY value.
	 */
	private static final String[] headerPrefixes =
	{ "APDATA:", "VU:", "KEY:" };
	/**
	 * Three CR LF pairs; in a re-encoded reply the scrambled payload begins right after the first
	 * occurrence.
	 */
	private static final byte[] blankLineMarker =
	{ 0x0D, 0x0A, 0x0D, 0x0A, 0x0D, 0x0A };
	private boolean resumeMode;
	private BlockCache blockCache = null;
	private Thread worker = null;
	private String url = null;
	public byte[] data = null;
	/**
	 * Holds one whole HTTP reply per request; readResponse stops with ERRCODE_SESSIONSIZE at this
	 * 1 MiB when no Content-Length is given.
	 */
	private byte[] rawBuffer = new byte[1024 * 1024];
	public String errorMessage = null;

	/**
	 * In-memory copy of the last fresh (non-resume) reply, with its URL and outcome; downloadPage
	 * reuses it when the same URL is requested again and the outcome was 1.
	 */
	private byte[] cachedData = null;
	private String cachedUrl = null;
	private int cachedResult = 0;
	/**
	 * Set by pauseDownload on the caller's thread and cleared by consumeStopRequest on the worker;
	 * this is how a stop is handed between the two threads.
	 */
	private volatile boolean pauseRequested = false;
	private boolean connecting = false;
	/**
	 * Expected payload size. It is -1 until the first header block supplies APDATA, and from then
	 * on data has exactly this length.
	 */
	public int totalLength;
	/**
	 * Bytes already copied into data; each follow-up POST also sends this number to the server as
	 * the position to continue from.
	 */
	public int bytesRead;
	private int startOffset;
	private HttpURLConnection connection = null;
	private InputStream inputStream = null;
	private boolean suspended = false;
	/**
	 * Set once pauseDownload has seen its request taken, so a repeated pause returns at once;
	 * runDownload and flush clear it.
	 */
	private volatile boolean stopped;
	private ContentsFile contentsFile = null;
	private boolean reencoded = false;

	private boolean isHttps = false;
	private boolean isSessionRequest = false;
	private String vuHeader = null;
	private String keyHeader = null;
	private boolean isCpInfo = false;
	/**
	 * True from startDownload until processRequest has stored the result in status.
	 */
	public volatile boolean busy = false;
	public int status = 0;

	public PageDownloader()
	{
		blockCache = new BlockCache(1662976);
	}

	/**
	 * Returns the index of the CR in the first CR LF pair inside [start, end), or -1; a CR in the
	 * last byte does not count.
	 */
	private int findLineEnd(byte[] buffer, int start, int end)
	{
		for (int i = start; i < end; i++)
		{
			if (i < end - 1 && buffer[i] == 0x0D && buffer[i + 1] == 0x0A)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Tests and clears the flag in one step, so each pause request is consumed once.
	 */
	private boolean consumeStopRequest()
	{
		if (pauseRequested)
		{
			pauseRequested = false;
			return true;
		}
		return false;
	}

	/**
	 * Returns 1 when the page is complete and stored, 3 when it is complete but saveDownloadedPage
	 * declined it, or a negative ErrorCode. A stop (outcome 2) is reported as loopTotal, which is
	 * 1. It refuses to start while a connection or stream is still open.
	 */
	private int downloadPage()
	{
		boolean willCache = false;
		int loopTotal = 1;
		int outcome = 0;
		int atom = 0;
		String[] temp = new String[headerPrefixes.length];
		if (connection == null && inputStream == null)
		{

			// On a memo hit the bytes are copied, so later writes to data leave the memo
			// unchanged.
			if (!resumeMode && cachedUrl != null && cachedData != null && cachedResult == 1 && cachedUrl.equals(url))
			{
				data = new byte[cachedData.length];
				System.arraycopy(cachedData, 0, data, 0, cachedData.length);
				bytesRead = cachedData.length;
				totalLength = cachedData.length;
				outcome = cachedResult;
			}
			else
			{
				try
				{
					isSessionRequest = false;
					reencoded = false;
					isHttps = false;
					boolean isHeaderRequest = false;
					// Session endpoints are fetched with a single GET of the full URL and may come
					// back without a header block. Every other URL is POSTed in chunks, and it is
					// treated as re-encoded when renc=1 appears as a query parameter.
					if (url.indexOf("r0004/nextsearch.php") != -1 || url.indexOf("keygen.php") != -1 || url.indexOf("cpinfo.php") != -1)
					{
						isHeaderRequest = true;
					}
					isCpInfo = url.indexOf("cpinfo.php") != -1;
					if (isHeaderRequest == true)
					{
						isSessionRequest = true;
						reencoded = false;
						isHttps = false;
					}
					else if (-1 != url.indexOf("&renc=1") || -1 != url.indexOf("?renc=1"))
					{
						reencoded = true;
					}
					do
					{
						connecting = true;
						if (consumeStopRequest())
						{
							outcome = 2;
							break;
						}
						// The URL must contain '?'. Without one, substring throws and the download
						// ends as ERRCODE_LOADCONNECT.
						String baseUrl = url.substring(0, url.indexOf('?'));
						String params = url.substring(url.indexOf('?') + 1);

						URL target = null;
						if (isSessionRequest)
						{
							target = new URL(url);
						}
						else
						{
							target = new URL(baseUrl);
						}
						String protocol = target.getProtocol();
						if ("https".equalsIgnoreCase(protocol))
						{
							isHttps = true;
						}
						else
						{
							isHttps = false;
						}
						connection = isHttps ? (HttpsURLConnection) target.openConnection() : (HttpURLConnection) target.openConnection();
						if (isSessionRequest)
						{
							connection.setRequestMethod("GET");
						}
						else
						{
							connection.setDoOutput(true);
							connection.setRequestMethod("POST");
							PrintWriter out = new PrintWriter(connection.getOutputStream());
							// The current bytesRead is appended to the query text to form the
							// body, so each chunk continues from that position. For example, the
							// query "a=1&pos=" is sent as "a=1&pos=0" first and as "a=1&pos=4096"
							// after a 4096-byte payload.
							out.print(params + bytesRead);
							out.close();
						}

						// A timeout surfaces as an exception, and the download ends as
						// ERRCODE_LOADCONNECT.
						connection.setConnectTimeout(1000);
						connection.setReadTimeout(1000);
						connection.connect();
						int resp = connection.getResponseCode();
						if (resp != HttpURLConnection.HTTP_OK)
						{
							throw new Exception((isHttps ? "HTTPS" : "HTTP") + " response code: " + resp);
						}
						// The stream and connection are closed before parsing, so each chunk uses
						// a fresh request.
						int readBytes = readResponse();

						inputStream.close();
						inputStream = null;
						connection.disconnect();
						connection = null;
						connecting = false;
						// An empty cpinfo reply returns 1 at once. This skips the memo copy and
						// saveDownloadedPage, and the finally block records outcome 0 as
						// cachedResult.
						if (isCpInfo && readBytes == 0)
						{
							return 1;
						}
						// A recognised "error:" reply ends the loop with ERRCODE_SERVERERRMSG and
						// leaves its text in errorMessage.
						boolean valid = checkServerError(readBytes);
						if (!valid)
						{
							outcome = -ErrorCode.ERRCODE_SERVERERRMSG.getCode();
							break;
						}
						// cpinfo replies are never scanned for headers, so atom stays 0 and the
						// whole reply becomes the payload.
						if (!isCpInfo)
						{
							atom = parseHeaders(rawBuffer, readBytes, temp);
						}
						// VU and KEY keep the values from the last reply that carried them.
						if (temp[1] != null)
						{
							vuHeader = temp[1];
						}
						if (temp[2] != null)
						{
							keyHeader = temp[2];
						}

						// atom is where the payload starts. A value of 0 means no terminator was
						// found or the length was rejected; that is accepted only for session
						// requests, which then take the whole reply as data.
						if (atom <= 0)
						{
							if (isHeaderRequest == true && atom == 0)
							{
								data = new byte[readBytes];
								totalLength = readBytes;
							}
							else
							{
								outcome = -ErrorCode.ERRCODE_SESSIONHEADER.getCode();
								break;
							}
						}
						if (consumeStopRequest())
						{
							outcome = 2;
							break;
						}
						int payloadSize = readBytes - atom;
						// The payload must be non-empty and must fit in the space left in data;
						// otherwise the loop ends with ERRCODE_SESSIONHEADER.
						if (payloadSize <= 0 || data == null || payloadSize > data.length - this.bytesRead)
						{
							outcome = -ErrorCode.ERRCODE_SESSIONHEADER.getCode();
							break;
						}
						System.arraycopy(rawBuffer, atom, data, this.bytesRead, payloadSize);
						this.bytesRead += payloadSize;
						// The download is done once the appended payloads reach the length
						// announced by the first header. Otherwise it waits 40 ms and requests the
						// next chunk.
						if (this.bytesRead >= totalLength)
						{
							outcome = 1;
							break;
						}
						if (consumeStopRequest())
						{
							outcome = 2;
							break;
						}
						sleepQuietly(40L);
					}
					while (true);
					// The memo is taken only for fresh requests; cachedResult is set later, in
					// finally, from the final outcome.
					if (!resumeMode && data != null)
					{
						cachedUrl = new String(url);
						cachedData = new byte[bytesRead];
						System.arraycopy(data, 0, cachedData, 0, bytesRead);
					}
				}
				catch (StoryException e)
				{
					outcome = -e.getCode();
					if (!resumeMode)
					{
						cachedUrl = null;
						cachedData = null;
					}
				}
				catch (Exception e)
				{
					// Any other failure ends as ERRCODE_LOADCONNECT and drops the memo. This
					// covers a bad URL, a timeout, a non-200 reply or an APDATA value that is not
					// a number.
					outcome = -ErrorCode.ERRCODE_LOADCONNECT.getCode();
					if (!resumeMode)
					{
						cachedData = null;
						cachedUrl = null;
					}
				}
				finally
				{
					if (!resumeMode)
					{
						cachedResult = outcome;
					}
					if (inputStream != null)
					{
						try
						{
							inputStream.close();
						}
						catch (IOException e)
						{

							Log.e("stopDL", e.getMessage());
						}
					}
					if (connection != null)
					{
						connection.disconnect();
					}
					connection = null;
					inputStream = null;
					connecting = false;
				}
			}
			// When the cache stores the page, the memo is dropped. When it does not (for example a
			// session URL, which has no file=page or file=k), the outcome becomes 3 and the memo
			// is kept for an identical request.
			if (outcome == 1 && !resumeMode)
			{
				willCache = saveDownloadedPage();
				if (willCache)
				{

					cachedData = null;
					cachedUrl = null;
					cachedResult = 0;
				}
				else
				{
					outcome = 3;
				}
			}
			return outcome != 2 ? outcome : loopTotal;
		}
		return -ErrorCode.ERRCODE_LOADCONNECT.getCode();
	}

	/**
	 * Only file=page URLs (stored with the binary flag set) and file=k URLs are passed to the
	 * block cache, together with startOffset and whether renc=1 was requested; any other URL
	 * returns false.
	 */
	private boolean saveDownloadedPage()
	{
		if (url != null && (url.indexOf("&file=page") != -1 || url.indexOf("&file=k") != -1 || url.indexOf("?file=page") != -1 || url.indexOf("?file=k") != -1))
		{
			boolean isBinary = false;
			if (url.indexOf("&file=page") != -1 || url.indexOf("?file=page") != -1)
			{
				isBinary = true;
			}
			boolean flag = url.indexOf("&renc=1") != -1 || url.indexOf("?renc=1") != -1;

			return blockCache.load(contentsFile, isBinary, startOffset, data, totalLength, flag);
		}
		return false;
	}

	/**
	 * Returns true unless the reply starts with "error:" and carries an unrecognised message.
	 * "contents file not exist" throws ERRCODE_FILENOTHING, while "cpinfo file not exist" is
	 * accepted as a normal reply and errorMessage is cleared.
	 */
	private boolean checkServerError(int dataSize) throws StoryException
	{
		String errorText = "error:";
		String detail = null;
		String head = null;
		boolean found = false;
		try
		{
			head = new String(rawBuffer, 0, errorText.length());
		}
		catch (Exception e)
		{
		}
		if (head != null && head.equals(errorText))
		{
			try
			{
				errorMessage = new String(rawBuffer, errorText.length(), dataSize - errorText.length());
				detail = "contents file not exist";
				if (errorMessage.indexOf(detail) != -1)
				{
					errorMessage = null;
					throw new StoryException(ErrorCode.ERRCODE_FILENOTHING.getCode());
				}
				detail = "cpinfo file not exist";
				if (errorMessage.indexOf(detail) != -1)
				{
					errorMessage = null;
					found = true;
				}
			}
			catch (StoryException e)
			{
				throw e;
			}

			catch (Exception e)
			{
				errorMessage = null;
			}
		}
		else
		{
			found = true;
		}
		return found;
	}

	/**
	 * On the first reply of a download (totalLength is still -1), a found header block sizes data
	 * from APDATA; later replies only yield the payload offset. A negative length or a failed
	 * allocation returns 0, which downloadPage rejects for non-session requests.
	 */
	private int parseHeaders(byte[] buffer, int dataSize, String[] storage)
	{
		int parsedCount = 0;

		boolean newHeaderArrived = totalLength < 0;
		parsedCount = parseHeaderLines(buffer, dataSize, storage);

		if (newHeaderArrived && parsedCount != 0)
		{
			// A missing or non-numeric APDATA line makes parseInt throw, which downloadPage
			// reports as ERRCODE_LOADCONNECT.
			int length = Integer.parseInt(storage[0]);
			if (length < 0)
			{
				return 0;
			}
			try
			{
				data = new byte[length];
			}
			catch (OutOfMemoryError e)
			{
				data = null;
				return 0;
			}
			totalLength = length;
		}
		return parsedCount;
	}

	/**
	 * True when the six bytes at offset are CR LF CR LF CR LF.
	 */
	private boolean isHeaderEnd(byte[] buffer, int offset, int dataSize)
	{
		if (dataSize < 6)
		{
			return false;
		}
		return buffer[offset] == 13 && buffer[offset + 1] == 10 && buffer[offset + 2] == 13 && buffer[offset + 3] == 10 && buffer[offset + 4] == 13 && buffer[offset + 5] == 10;
	}

	private int runDownload()
	{
		stopped = false;
		int result = downloadPage();
		connecting = false;
		return result;
	}

	/**
	 * Fills rawBuffer from the open connection and returns the number of usable bytes. It throws
	 * ERRCODE_SESSIONSIZE for a declared length over 200 KiB or an undeclared one that overflows
	 * rawBuffer. It throws ERRCODE_FILENOTHING when nothing usable arrived, except for cpinfo.
	 */
	private int readResponse() throws IOException, StoryException
	{
		inputStream = connection.getInputStream();
		int chunkSize = 0;
		int totalRead = 0;
		int result = 0;
		int responseLength = connection.getContentLength();
		if (responseLength > 0)
		{
			if (responseLength > 1024 * 200)
			{
				ErrorCode code = ErrorCode.ERRCODE_SESSIONSIZE;
				throw new StoryException(code.getCode(), code.getMessage());
			}
			chunkSize = responseLength;
			int bytesRead = 0;
			int chunkRead = 0;
			while (bytesRead < chunkSize && chunkRead != -1)
			{
				// A read of 0 bytes counts as a broken connection; -1 ends the loop with whatever
				// arrived so far.
				chunkRead = inputStream.read(rawBuffer, bytesRead, chunkSize - bytesRead);
				if (chunkRead != -1)
				{
					if (chunkRead > 0)
					{
						bytesRead += chunkRead;
						totalRead += chunkRead;
					}
					else
					{
						throw new StoryException(ErrorCode.ERRCODE_LOADCONNECT.getCode());
					}
				}
			}
		}
		else
		{
			int n = 0;
			while ((n = inputStream.read()) != -1)
			{
				if (totalRead >= rawBuffer.length)
				{
					ErrorCode code = ErrorCode.ERRCODE_SESSIONSIZE;
					throw new StoryException(code.getCode(), code.getMessage());
				}
				rawBuffer[totalRead] = (byte) (n & 0xFF);
				totalRead++;
			}
		}
		// A re-encoded reply reports a byte count only when the marker is found; otherwise result
		// stays 0 and the call fails as ERRCODE_FILENOTHING.
		if (reencoded)
		{
			byte[] sequence = new byte[6];
			sequence[0] = 0;
			sequence[1] = 0;
			sequence[2] = 0;
			sequence[3] = 0;
			sequence[4] = 0;
			sequence[5] = 0;
			int i;
			for (i = 0; i < totalRead; i++)
			{
				System.arraycopy(rawBuffer, i, sequence, 0, 6);
				if (Arrays.equals(blankLineMarker, sequence))
				{
					i += 6;
					break;
				}
			}
			if (i != totalRead)
			{
				// ヘッダ終端以降を16バイトおきにビット並べ替えで復号
				try
				{
					// For example, a marker at offsets 10 to 15 gives i = 16, so bytes 16, 32, 48
					// and onward are transformed and all other bytes stay as sent.
					int point = i;
					while (point < totalRead)
					{
						rawBuffer[point] = permuteBits(rawBuffer[point]);
						point += 16;
					}
					result = totalRead;
				}
				catch (Exception e)
				{

					Log.e("Realtime Decode ERROR", "", e);
				}
			}
		}
		else
		{
			result = totalRead;
		}
		if (result <= 0 && !isCpInfo)
		{
			throw new StoryException(ErrorCode.ERRCODE_FILENOTHING.getCode());
		}
		return result;
	}

	/**
	 * status is written before the volatile busy is cleared, so a poller that sees busy false also
	 * sees the result.
	 */
	private boolean processRequest()
	{
		if (!busy)
		{
			return false;
		}
		int result = runDownload();
		status = result;
		busy = false;
		return true;
	}

	/**
	 * Returns the offset just past the header block, or 0. Lines end at CR LF and may be at most
	 * 256 bytes long, and the block ends where a line's CR LF is followed by two empty lines. For
	 * example, "APDATA:5000\r\nVU:1\r\n\r\n\r\n" followed by payload returns 23, with outText[0] =
	 * "5000" and outText[1] = "1".
	 */
	private int parseHeaderLines(byte[] buffer, int totalRead, String[] outText)
	{
		int offset = 0;
		int result = 0;
		for (int i = 0, n = outText.length; i < n; i++)
		{
			outText[i] = null;
		}
		while (offset < totalRead)
		{
			int i = findLineEnd(buffer, offset, totalRead);
			if (i == -1)
			{
				break;
			}
			int extent = i - offset;
			if (extent > 256)
			{
				break;
			}
			String text = null;
			if (extent > 0)
			{
				try
				{
					text = new String(buffer, offset, extent);
				}
				catch (Exception e)
				{
				}
				if (text == null)
				{
					break;
				}
				for (int j = 0, n = headerPrefixes.length; j < n; j++)
				{
					if (text.startsWith(headerPrefixes[j]))
					{
						outText[j] = text.substring(headerPrefixes[j].length());
						break;
					}
				}
				// offset is left on the CR, so the next pass sees an empty line there and tests
				// for the terminator.
				offset = i;
				continue;
			}
			if (isHeaderEnd(buffer, offset, totalRead))
			{
				offset += 6;
				result = offset;
				break;
			}
			offset += 2;
		}
		// A terminator with no payload after it, or no terminator at all, gives 0.
		if (offset >= totalRead)
		{
			result = 0;
		}
		return result;
	}

	private void sleepQuietly(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
		}
	}

	public void setPageIndex(int index)
	{
		blockCache.setOffset(index);
	}

	public boolean isPageCached(int index)
	{
		return blockCache.containsKey(index);
	}

	/**
	 * Accepts a request only while busy is false and status is 0. It resets progress (totalLength
	 * -1 means no header yet) and starts a new worker thread. With resume set, downloadPage
	 * neither uses nor updates the memo and does not store the result.
	 */
	public synchronized boolean startDownload(int offset, String targetUrl, boolean resume)
	{
		if (!busy && status == 0)
		{
			bytesRead = 0;
			totalLength = -1;
			data = null;
			startOffset = offset;
			busy = true;
			url = targetUrl;
			resumeMode = resume;
			worker = new Thread(this);
			worker.start();
			return true;
		}
		return false;
	}

	/**
	 * Marks the downloader busy with cleared progress but starts no worker.
	 */
	public void reset()
	{
		busy = true;
		status = 0;
		bytesRead = 0;
		totalLength = -1;
		data = null;
	}

	/**
	 * Waits in 40 ms steps while setEnabled(true) has suspended work, then handles the single
	 * pending request and exits.
	 */
	@Override
	public void run()
	{
		try
		{
			while (worker != null)
			{
				if (!suspended)
				{
					processRequest();
					break;
				}
				Thread.sleep(40L);
			}
		}
		catch (InterruptedException e)
		{
		}
	}

	@Override
	public byte[] readAll()
	{
		return data;
	}

	@Override
	public byte[] readBlock(int index)
	{
		return blockCache.get(index);
	}

	@Override
	public int size()
	{
		return totalLength;
	}

	@Override
	public boolean isBusy()
	{
		return busy;
	}

	@Override
	public void release()
	{

		// pauseDownload comes first so a live request stops before PageLoader's shared state and
		// the cache are reset.
		pauseDownload();

		PageLoader.resetState();
		PageLoader.resetPageIndex();
		blockCache.clear();
		System.gc();
	}

	@Override
	public void close()
	{

		// flush clears busy first, so the pauseDownload inside release returns at once.
		flush();

		release();
	}

	@Override
	public void writeBlock(ContentsFile file, boolean isBookData, int offset, byte[] data, int size)
	{
		blockCache.load(file, isBookData, offset, data, size, false);
	}

	/**
	 * Clears busy and status so startDownload accepts the next request; bytesRead and totalLength
	 * keep their last values.
	 */
	@Override
	public void flush()
	{
		busy = false;
		status = 0;
		startOffset = 0;
		url = null;
		resumeMode = false;
		data = null;
		stopped = false;
		reencoded = false;
		isHttps = false;
	}

	@Override
	public void setEnabled(boolean value)
	{
		suspended = value;
	}

	@Override
	public void attach(ContentsFile source)
	{
		contentsFile = source;
	}

	/**
	 * Output bit i is the input bit whose index is the i-th four-bit field of permutation, counted
	 * from the low end.
	 */
	byte permuteBits(byte value)
	{
		int permutation = 0x07143526;
		byte output = 0;
		for (byte i = 0; i < 8; i++)
		{
			int shift = (permutation >> (i * 4)) & 15;
			byte bit = (byte) ((value >> shift) & 1);
			output |= bit << i;
		}
		return output;
	}

	/**
	 * Acts only while a request is connecting. It sets the flag, then waits in 40 ms steps until
	 * the worker consumes it at a checkpoint or the request finishes. Because it is synchronized,
	 * startDownload is held off while it waits.
	 */
	public synchronized void pauseDownload()
	{
		if (!busy || stopped || !connecting)
		{
			return;
		}
		pauseRequested = true;
		do
		{
			if (!pauseRequested || !busy)
			{
				break;
			}
			try
			{
				Thread.sleep(40L);
			}
			catch (InterruptedException e)
			{
				Log.e("stopDL", e.getMessage());
			}
		}
		while (true);
		stopped = true;
		pauseRequested = false;
	}

	public int getSize()
	{
		return blockCache.getOffset();
	}

	public String getKeyHeader()
	{
		return keyHeader;
	}

	public String getVuHeader()
	{
		return vuHeader;
	}
}
