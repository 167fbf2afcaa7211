/*
 * Static entry points for the scenario web service. Each one takes a WSTask from taskPool or
 * creates a new one, builds a URL under BASE_URL and, for some calls, a JSON body with Gson,
 * configures the task with an HTTP method, a WS_* request code and the listener, and queues it on
 * sharedInstance's fixed pool of eight threads. Results come back through
 * WSServerListener.ServerEvent, where the request code lets one listener tell the calls apart.
 * PLATFORM, APP_VERSION and BASE_URL are read when each request is built, so they must be set
 * first.
 */
package com.belberex.fih.common.core;

import com.google.gson.Gson;
import com.belberex.fih.common.model.ScenarioBrowse;

import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WSManager {
	
	public interface WSServerListener {
		public void ServerEvent(WSTask.QueueEntry result);
	}
	
	/**
	 * Request codes passed to WSTask.configure, one for each entry point below.
	 */
	public static int WS_BROWSE_SCENARIOS = 0x0100;
	public static int WS_GET_SCENARIO = 0x0101;
	public static int WS_GET_RANDOM = 0x0102;
	public static int WS_FLAG_SCENARIO = 0x0103;
	public static int WS_COUNT_VIEW = 0x0104;
	public static int WS_UPLOAD_SCENARIO = 0x0105;
	
	public static final String PLATFORM = "ANDROID";
	
	/** Web-service base URL; the start and the tests point it at the stand-in in stubs/wsstub. */
	public static String BASE_URL = "https://ws.photoscenes.example/v1";

	public static String S = "";
	public static String DEVICE = "";
	public static String LANG = "en";
	public static String APP_VERSION = "";
	
	public static final String OK = "OK";
	public static final String TIMEOUT = "TIMEOUT";
	public static final String ERROR = "ERROR";
	public static final String NORESULTS = "NORESULTS";
	
	/**
	 * HTTP method codes passed as the first argument of configure.
	 */
	public final static int METHOD_GET = 1;
	public final static int METHOD_POST = 2;
	public final static int METHOD_PUT = 3;
	public final static int METHOD_DELETE = 4;
	public final static int METHOD_HEAD = 5;
	
	public final static TimeUnit keepAliveUnit = TimeUnit.SECONDS;
	public final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
	public final Queue<WSTask> taskPool = new LinkedBlockingQueue<WSTask>();
	
	/**
	 * Core and maximum size are both eight, and the queue is an unbounded LinkedBlockingQueue, so
	 * the pool never grows past eight threads and extra tasks wait in workQueue instead of being
	 * rejected.
	 */
	public final ThreadPoolExecutor executor = new ThreadPoolExecutor(8, 8, 1, keepAliveUnit, workQueue);
	public static final WSManager sharedInstance = new WSManager();
	
	/**
	 * Takes a snapshot of the tasks still waiting in workQueue and interrupts each one's thread
	 * field when set. Tasks a worker has already taken off the queue are not in the snapshot, and
	 * the waiting tasks are not removed.
	 */
	public static void cancelAll() {
		// Populates the array with the TaskRunnables in the work queue at the time of this call
		WSTask[] taskArray = sharedInstance.workQueue.toArray(new WSTask[0]);
        synchronized (sharedInstance) {

        	
            // Iterates over the array of tasks
            for (WSTask taskRunnable : taskArray) {
            	if (taskRunnable.thread != null) taskRunnable.thread.interrupt();
            }
        }
	}
	
	/**
	 * Optional filters are sent only when they differ from the defaults used here: category 0,
	 * holes 100, a first skin of 200, a first gender of 300, and an empty search or nickname.
	 * search and nickname must be non-null because equals is called on them. Page, rows and the
	 * fixed sort values are always sent.
	 */
	public static void doBrowseScenarios(WSServerListener listener, ScenarioBrowse browse) {
		WSTask t = sharedInstance.taskPool.poll();
		if (t == null) t = new WSTask();
		
		String url = BASE_URL + "/scenarios/browse";

		HashMap<String, Object> params = new HashMap<String, Object>();
		
		params.put("platform", PLATFORM);
		params.put("version", APP_VERSION);
		
		params.put("mobile", browse.mobile);
		params.put("safe", browse.safe);
		
		if (browse.cat != 0) params.put("category", browse.cat);
		if (browse.holes != 100) params.put("holes", browse.holes);
		if (browse.skin.size() > 0 && browse.skin.get(0) != 200) params.put("skin", browse.skin);
		if (browse.gender.size() > 0 && browse.gender.get(0) != 300) params.put("gender", browse.gender);
		if (!browse.search.equals("")) params.put("query", browse.search);
		if (!browse.nickname.equals("")) params.put("nick", browse.nickname);
		
		params.put("page", browse.page);
		params.put("rows", browse.rows);

		//Sort
		params.put("order", 2);
		params.put("order_direction", 2);

		Gson gson = new Gson();
		
		String json = gson.toJson(params);
		
		t.configure(METHOD_POST, WS_BROWSE_SCENARIOS, url, json, false, null, listener);
		
		sharedInstance.executor.execute(t);
	}
	
	public static void doCountView(WSServerListener listener, String scenarioId) {
		WSTask t = sharedInstance.taskPool.poll();
		if (t == null) t = new WSTask();
		
		// scenarioId is appended as is, without URL encoding, and the POST carries no body.
		String url = BASE_URL + "/scenarios/countview/"+scenarioId;
		
		t.configure(METHOD_POST, WS_COUNT_VIEW, url, null, false, null, listener);
		
		sharedInstance.executor.execute(t);
	}
	
	public static void doFlagScenario(WSServerListener listener, String email, String reason, String description, String filename, int reason_number) {
		WSTask t = sharedInstance.taskPool.poll();
		if (t == null) t = new WSTask();
		
		String url = BASE_URL + "/scenarios/flag";

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("user_email", email);
		params.put("flag_reason", reason);
		params.put("flag_description", description);
		params.put("filename", filename);
		params.put("flag_reason_number", reason_number);

		Gson gson = new Gson();
		
		String json = gson.toJson(params);
		
		t.configure(METHOD_POST, WS_FLAG_SCENARIO, url, json,false, null, listener);
		
		sharedInstance.executor.execute(t);
	}
	
	public static void doGetRandomScenarios(WSServerListener listener) {
		WSTask t = sharedInstance.taskPool.poll();
		if (t == null) t = new WSTask();
		
		// The query string is built by plain concatenation, so an empty APP_VERSION sends
		// "version=".
		String arg = "?platform=" + PLATFORM + "&version=" + APP_VERSION;
		
		String url = BASE_URL + "/scenarios/random"+arg;
		
		t.configure(METHOD_GET, WS_GET_RANDOM, url, null, false, null, listener);
		
		sharedInstance.executor.execute(t);
	}
	
	public static void doGetScenario(WSServerListener listener, String scenarioId) {
		WSTask t = sharedInstance.taskPool.poll();
		if (t == null) t = new WSTask();
		
		String url = BASE_URL + "/scenario/"+scenarioId;
		
		t.configure(METHOD_GET, WS_GET_SCENARIO, url, null, false, null, listener);
		
		sharedInstance.executor.execute(t);
	}
	
	/**
	 * The caller's map is serialized as given, with no platform or version fields added.
	 */
	public static void doUploadScenario(WSServerListener listener, HashMap<String, Object> params) {
		WSTask t = sharedInstance.taskPool.poll();
		if (t == null) t = new WSTask();
		
		String url = BASE_URL + "/scenario";

		Gson gson = new Gson();
		String json = gson.toJson(params);
		
		t.configure(METHOD_POST, WS_UPLOAD_SCENARIO, url, json, false, null, listener);
		
		sharedInstance.executor.execute(t);
	}
	
	public static WSManager instance() {
		return sharedInstance;
	}
}
