/*
 * Reads a transaction history text, finds the business objects that were checked in or promoted,
 * and creates derived-format conversion jobs for them from a configuration page.
 * IsConversionActive runs first and fills the properties map and the ActiveEvents list.
 * parseHistory and parseEvents then turn the history into per-object event strings, and
 * CreateTransactionJob reduces these to CHECKIN and PROMOTE.<STATE> tokens. It calls CreateJob
 * once for each object that has an active event. CreateJob picks the object to convert, reads its
 * StreamDescriptor, looks up targets by EVENT|ORIGIN|EXTENSION, and hands each distinct target to
 * CreateDBJob.
 */
import com.dassault_systemes.dojobservices.PLMDOJobKeyAttributes;
import com.dassault_systemes.dojobservices.PLMDOJobParameters;
import com.dassault_systemes.dojobservices.PLMDerivedFormatJobServices;
import com.dassault_systemes.donavservices.ENODOJobCompletionServices;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkUtil;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.PropertyUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import matrix.db.Context;
import matrix.db.Environment;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Turns transaction history text into derived-format jobs. It collects checkin and promote events
 * per business object and creates one job per configured target, and run shuts the context down
 * after CreateTransactionJob returns or throws.
 */
public class DOJobCreationRunnable implements Runnable {
private final Logger _log = Logger.getLogger("DerivedFormatTransactionProgram");
private final boolean enablePCSReading = false;
/**
 * Event tokens kept per object; a promote becomes PROMOTE.<STATE>, e.g. PROMOTE.FROZEN, matching
 * the first segment of the configuration keys.
 */
private static final String EVENT_CHECKIN = "CHECKIN";
private static final String EVENT_PROMOTE = "PROMOTE";
private static final String EVENT_STATE_SEPARATOR = ".";
/**
 * Separates the three parts of a configuration key and the targets in its value, and also joins an
 * object's events for CreateJob; splits escape it because | is a regex metacharacter.
 */
private static final String KEY_SEPARATOR = "|";

/**
 * When DOFParameterGenerateXVLFormat is true, IsConversionActive adds XVL as a target under these
 * two keys, PROMOTE.FROZEN|CATIAV5|CATPART and PROMOTE.FROZEN|3DEXPERIENCE|CATPART.
 */
private static final String XVL_VALUE = "XVL";
private static final String XVL_CATIAV5_KEY = EVENT_PROMOTE + EVENT_STATE_SEPARATOR + "FROZEN" + KEY_SEPARATOR + "CATIAV5" + KEY_SEPARATOR + "CATPART";
private static final String XVL_3DEXPERIENCE_KEY = EVENT_PROMOTE + EVENT_STATE_SEPARATOR + "FROZEN" + KEY_SEPARATOR + "3DEXPERIENCE" + KEY_SEPARATOR + "CATPART";

private Context iContext = null;
private String Args[]; 
/**
 * Filled by IsConversionActive; CreateJob looks targets up here, so IsConversionActive must have
 * returned true before CreateJob runs.
 */
private Properties properties = null;
/**
 * First segments of every configuration key containing |, such as CHECKIN or PROMOTE.FROZEN; an
 * object reaches CreateJob only if one of its events is listed here.
 */
private StringList ActiveEvents = null;
/**
 * Created in CreateTransactionJob and used by CreateJob for the family checks, so CreateJob
 * depends on CreateTransactionJob having run first.
 */
private ENODOJobCompletionServices objJobComplServ = null;
/**
 * Passed as the second and third arguments of context.start in CreateDBJob; only
 * ENODOJOB_HISTORY_OFF set to FALSE, in any letter case, clears it.
 */
private boolean bHistoryOff=true;

/**
 * Markers parseHistory searches for: an object record starts at id=, its kind lies between type=
 * and triggerName=, and its event text follows history=.
 */
public static final String TRANS_HISTORY_OBJECT_DELIMITER      = "id=";      // Object id delimiter
public static final String TRANS_HISTORY_TYPE_DELIMITER         = "type=";    // Object type delimiter
public static final String TRANS_HISTORY_TRIGGER_DELIMITER      = "triggerName=";   // Trigger name delimiter
public static final String TRANS_HISTORY_HISTORY_START_DELIMITER         = "history=";   // History starter delimiter
/**
 * Used when MX_NORMAL_DATETIME_FORMAT is unset, empty or the text null; it contains mer and two
 * colons, so parseEvents expects AM or PM and hours, minutes and seconds.
 */
public static final String DEFAULT_DATE_FORMAT = "moy/dom/yr4 h12:min:sec mer";
/**
 * A history event reads <event> - user: <name> time: <date> <details>; parseEvents splits on this
 * marker and finds the meridian through AM or PM.
 */
public static final String TRANS_HISTORY_EVENT_DELIMITER  =  "- user:";
public static final String TRANS_HISTORY_TIME_DELIMITER1  =  "AM";
public static final String TRANS_HISTORY_TIME_DELIMITER2  =  "PM";

/**
 * Casts the untyped arguments; if a cast fails the error is only logged and the fields stay null.
 */
public DOJobCreationRunnable(Object context, Object args) {
    _log.entering(getClass().getName(), "DOJobCreationRunnable");
	try {
		iContext = (Context) context;
		Args = (String[]) args;
	} catch (Exception e) {
		_log.info("ERROR => Exception in DOJobCreationRunnable");

		_log.throwing(getClass().getName(), "DOJobCreationRunnable", e);
		e.printStackTrace();
	}
    _log.exiting(getClass().getName(), "DOJobCreationRunnable");
}

@Override
public void run() {
    _log.entering(getClass().getName(), "DOJobCreationRunnable::run");
    try {
    	_log.info("===========> DOJobCreationRunnable::run");
    	long lStartTime = System.currentTimeMillis();
		// The context is shut down in the finally block whether job creation returns or throws, so
		// this runnable closes the context it was given.
		try {
			CreateTransactionJob(iContext, Args);
		} finally {
			iContext.shutdown();
		}
		_log.info("<=========== DOJobCreationRunnable::run " + "==Total Thread Time=" + (System.currentTimeMillis() - lStartTime) + " ms");
    	} catch (Exception e) {
    	_log.info("ERROR => Exception in DOJobCreationRunnable::run");
    	_log.throwing(getClass().getName(), "DOJobCreationRunnable::run", e);
    	e.printStackTrace();
    }
    _log.exiting(getClass().getName(), "DOJobCreationRunnable::run");
}

/**
 * args[0] must hold the history text; an empty string creates no jobs, and the returned map is
 * empty on every path.
 */
public Map<String, Object> CreateTransactionJob(Context context, String[] args) throws Exception {
    _log.entering(getClass().getName(), "CreateTransactionJob");

    try {
		HashMap result = new HashMap();

    	_log.info("===========> CreateTransactionJob Start") ;

    	String stHistoryOff = System.getenv("ENODOJOB_HISTORY_OFF");
	    if (stHistoryOff != null && !stHistoryOff.isEmpty() && stHistoryOff.equalsIgnoreCase("FALSE"))
			bHistoryOff = false;

    	_log.info("CreateTransactionJob: ENODOJOB_HISTORY_OFF = " + bHistoryOff);

		// IsConversionActive must run before the loops below, because it fills properties and
		// ActiveEvents, which they and CreateJob read.
		if( !IsConversionActive(context) ) {
	    	_log.info("<=========== CreateTransactionJob End: Derived Format Conversion Not Active");
		    _log.exiting(getClass().getName(), "CreateTransactionJob");
			return result;
		}

		objJobComplServ = new ENODOJobCompletionServices(context);
					
		HashMap <String, StringList> events = new HashMap();
		
		String pHistory = args[0];
		
		if (!pHistory.isEmpty()) {
            HashMap history = parseHistory(context, pHistory);
			// parseHistory stores a null key when the text held no id= marker, and then the whole
			// history is ignored.
			if( !history.containsKey(null) ) {
				for (String str : (Set<String>)history.keySet()) {
					if (history.get(str) == null) 
						continue;

					// Keys have the form <id>_<type>, e.g. 12345_businessobject; only business
					// object records are processed.
					String[] parts = str.split("_");
				    if ("businessobject".equals(parts[1])) {
						String strObject = parts[0];
						// process events
						String strList = (String) history.get(str);
						// Each entry from parseEvents is event+date+details, or just the event
						// name, and parseHistory joined the entries with |.
						StringList listEvents = new StringList (strList.split("[|]"));
						for (Iterator iterator = listEvents.iterator(); iterator.hasNext();) {
							String event = (String) iterator.next();
							String[] evtParts = event.split("[+]");
							String strEvent = evtParts[0];
							// Repeated checkins of one object collapse into a single CHECKIN
							// token.
							if (strEvent.equals("checkin")) {
								if (!events.containsKey(strObject))
									events.put(strObject, new StringList());
								StringList eventList = events.get(strObject);
								if (!eventList.contains(EVENT_CHECKIN))
									eventList.add(EVENT_CHECKIN);
							    continue;
							}
							else if (strEvent.equals("promote")) {
								if (!events.containsKey(strObject))
									events.put(strObject, new StringList());
								StringList eventList = events.get(strObject);

								String strState = null;
								
								// Only an entry with date and details can carry a state. With
								// details state: Frozen, the seven characters of "state: " are
								// skipped, leaving Frozen, and the text is also cut at a line
								// break or a double space; upper-casing gives PROMOTE.FROZEN.
								if (evtParts.length == 3) {
									String strTmp = evtParts[2];
									int iniState = strTmp.indexOf("state: ") + 7;
									strState = strTmp.substring(iniState);
									int iLf = strState.indexOf("\n");
									if (iLf > 0)
										strState = strState.substring(0,iLf);
									int iDbSpace = strState.indexOf("  ");
									if (iDbSpace > 0)
										strState = strState.substring(0,iDbSpace);
								}

								if (strState != null && !eventList.contains(EVENT_PROMOTE + EVENT_STATE_SEPARATOR + strState)) {

									strState = strState.toUpperCase(); 
									eventList.add(EVENT_PROMOTE + EVENT_STATE_SEPARATOR + strState);
								}
							}
						}

					}

				}

			}

		}

		_log.info("CreateTransactionJob: Number of Objects to Process... " + events.size());

		// The first active event found triggers one CreateJob call with all of the object's
		// events, e.g. CHECKIN|PROMOTE.FROZEN, then the next object follows; an exception from
		// CreateJob stops the remaining objects.
		Iterator it = events.keySet().iterator();
		while (it.hasNext()) {
			String strId = (String) it.next();
			StringList eventList = events.get(strId);
			for (Iterator ite = eventList.iterator(); ite.hasNext();) {
				String e = (String) ite.next();
				if (ActiveEvents.contains(e)) {
					String en = String.join("|", eventList);
					CreateJob(context, new String[] {strId, en});
					break;
				}
			}

		}

    	_log.info("<=========== CreateTransactionJob End");
	    _log.exiting(getClass().getName(), "CreateTransactionJob");
		return result;

    	} catch (Exception e) {
    	_log.info("<=== CreateTransactionJob End: ERROR => Exception in CreateJob");
    	_log.throwing(getClass().getName(), "CreateTransactionJob", e);
    	e.printStackTrace();
    	throw e;
    }
}

/**
 * args[0] is an object id and args[1] the |-joined event tokens from CreateTransactionJob; the
 * returned map is empty whether jobs were created or the object was skipped.
 */
public Map<String, Object> CreateJob(Context context, String[] args) throws Exception {
    _log.entering(getClass().getName(), "CreateJob");
    try {
		HashMap result = new HashMap();

     	String objectId = args[0];
    	String strEvent = args[1];
    	String objectType = "";
		String objectName = "";
		String physicalId = "";
    	String StreamDescriptors = "";
		
		// Setup select
		StringList objectSelects = new StringList();
		objectSelects.add("name");
		objectSelects.add("id");
		objectSelects.add("revision");
		objectSelects.add("StreamDescriptors");
		objectSelects.add("attribute[StreamDescriptors]");
		objectSelects.add("attribute[PLMEntity.V_Name]");
		objectSelects.add("attribute[PLMEntity.V_usage]");
		objectSelects.add("physicalid");
		
		_log.info("Before Creating DomainObject");
		DomainObject dobj = new DomainObject(objectId);
		dobj.open(context);
		_log.info("After Creating DomainObject");
		objectType = dobj.getInfo(context, "type");
		_log.info("===========> CreateJob " + objectType + "\\" + objectId);

		// Only objects of these three kinds are converted; any other kind returns without a job.
		boolean bCoreRef = dobj.isKindOf(context, "PLMCoreReference");
		boolean bCoreRepRef = dobj.isKindOf(context, "PLMCoreRepReference");
		boolean bXcadRef = dobj.isKindOf(context, "XCADModelRepReference");

		if (!bCoreRef && !bCoreRepRef && !bXcadRef) {
	   	    _log.info("<=== CreateJob End: Object Type is not supported... ");

	        _log.exiting(getClass().getName(), "CreateJob");
			return result;
		}
		
		boolean familySupport = false;

		// The family checks use the physical id of the object named in args, taken before dobj may
		// be replaced by its representation.
		String originalObjPid = dobj.getInfo(context,"physicalid");

		// A core reference must have usage 3DPart. Its job is then built from the first
		// representation reached over VPMRepInstance, and without one it gets no job.
		if( bCoreRef ) {
	        String part3Dusage = dobj.getAttributeValue(context,"PLMEntity.V_usage");

			if(!part3Dusage.equalsIgnoreCase("3DPart")){
		   	    _log.info("<=== CreateJob End: Object is NOT 3DPart");
		        _log.exiting(getClass().getName(), "CreateJob");
				return result;
			}
			// When IsFamilyAlreadyProcessed reports the family as processed, this member returns
			// without a job.
			if( objJobComplServ.IsPartOfFamily(originalObjPid)) {
				if (objJobComplServ.IsFamilyAlreadyProcessed(originalObjPid)) {
			   	    _log.info("<=== CreateJob End: Family is already processed");

			        _log.exiting(getClass().getName(), "CreateJob");
					return result;
				}

				familySupport = true;
			}
		    // From here dobj is the representation, so the id, type, descriptor and name read
		    // below come from it and not from the part.
		    dobj = getRelatedObject(context, dobj, objectSelects, false, true);
		    if (dobj == null) {
		   	    _log.info("<=== CreateJob End: 3DPart has no representation");
		        _log.exiting(getClass().getName(), "CreateJob");
				return result;
		    }
		}
		else if (bXcadRef) {
			familySupport = true;
		}    
		else if( bCoreRepRef && objJobComplServ.IsPartOfFamily(originalObjPid)) {
			if (objJobComplServ.IsFamilyAlreadyProcessed(originalObjPid)) {
		   	    _log.info("<=== CreateJob End: Family is already processed");

		        _log.exiting(getClass().getName(), "CreateJob");
				return result;
			}

			familySupport = true;
		}

        physicalId = dobj.getInfo(context, "physicalid");

        objectType = dobj.getInfo(context, "type");
		StreamDescriptors = dobj.getAttributeValue(context,"StreamDescriptors");

		// A missing descriptor throws, and CreateJob rethrows it, which also stops
		// CreateTransactionJob's remaining objects.
		if(StreamDescriptors.isEmpty()) throw new Exception("Empty StreamDescriptors");
		
		String strOrigin = dobj.getAttributeValue(context,"XCADRepExtension.V_CADFileOrigin");
		// Without an origin attribute value the object counts as native, so its keys use
		// 3DEXPERIENCE.
		if (strOrigin==null || strOrigin.isEmpty()) strOrigin = "3DEXPERIENCE";
 
		List<PLMDOJobKeyAttributes> DOJobsToProcess = new ArrayList<PLMDOJobKeyAttributes>();
		PLMDOJobKeyAttributes DOJob = new PLMDOJobKeyAttributes();
		PLMDOJobParameters DOJobParams = new PLMDOJobParameters();
		String strParentId = physicalId;
		String strParentType = objectType;
		Map objMapFamilyObjects = null;
		// For XCAD the object itself stays the model; for the other kinds the first entry of
		// GetModelIdentifier gives the model's physical id as key and its type as value. The
		// family members are then fetched for that model id.
		if (familySupport) {
			Map objModelMap = null;
			if (bXcadRef)
				objModelMap = (Map)objJobComplServ.GetFamilyIds(physicalId);
			else {
				objModelMap = objJobComplServ.GetModelIdentifier(physicalId);
				Map.Entry entry = (Map.Entry) objModelMap.entrySet().iterator().next();
				strParentId = (String) entry.getKey();
				strParentType = (String) entry.getValue();
			}

			objMapFamilyObjects = (Map)objJobComplServ.GetFamilyIds(strParentId);
			
		}
		DOJob.setModelType(strParentType);
		DOJob.setModelIdentifier(strParentId);
	    
		if (objMapFamilyObjects != null && !objMapFamilyObjects.isEmpty()) {
			for (Iterator<String> ite = objMapFamilyObjects.keySet().iterator(); ite.hasNext();) {
				String strId = ite.next();
				// Each family entry is passed with its value first and its key second.
				DOJobParams.addMapFamilyObjects((String)objMapFamilyObjects.get(strId), strId);
			}
		}
		// Throws MatrixException when no stream in the descriptor is valid.
		StreamDescriptor desc = new StreamDescriptor(StreamDescriptors); 

		String strType = desc.extension; 
		// The source format is the descriptor's extension, or its type when the extension is
		// empty.
		if (strType.isEmpty()) strType = desc.type;
		DOJob.setSource(strType);
		String strPrefix = desc.filename;
		// The title is the descriptor's file name, an underscore and the V_Name, e.g. Housing and
		// Housing A give Housing_Housing A.
		if (strPrefix!=null && !strPrefix.isEmpty()) strPrefix = strPrefix + "_";
		
		objectName = dobj.getAttributeValue(context,"PLMEntity.V_Name");
		DOJob.setJobTitle(strPrefix + objectName);
		DOJob.setPLMDOJobParameters(DOJobParams);
		StringList targetList = new StringList();
		// Example: events CHECKIN|PROMOTE.FROZEN, origin CATIAV5 and source CATPart give keys
		// CHECKIN|CATIAV5|CATPART and PROMOTE.FROZEN|CATIAV5|CATPART, whose values are |-separated
		// target formats.
		String [] strAllEvents = strEvent.split("\\" + KEY_SEPARATOR);
		for (Iterator it = StringList.asList(strAllEvents).iterator(); it.hasNext();) 
		{
	     // key format: EVENT|ORIGIN|EXTENSION
	     String strKey = ((String)it.next() + KEY_SEPARATOR +  strOrigin + KEY_SEPARATOR + strType).toUpperCase();
	     String targetObjects = properties.getProperty(strKey);
		 if(targetObjects != null && !targetObjects.isEmpty())
		    for (Iterator it1 = StringList.asList(targetObjects.split("\\" + KEY_SEPARATOR)).iterator(); it1.hasNext();) 
	        {  
		    	 String target = (String)it1.next();
		    	 if(target == null || target.isEmpty())
		    	    continue;
		    	 // A target listed under several events is created once, because targetList keeps
		    	 // every target already sent.
		    	 if(targetList.contains(target)){
		    		 continue;
		    	 }
		    	 targetList.add(target);
		    	 // The one DOJob is reused with a new target each time, and each target goes to
		    	 // its own CreateDBJob call as a one-element list.
		    	 DOJobsToProcess.clear();
		    	 DOJob.setTarget(target);
		 		 DOJobsToProcess.add(DOJob);
		    	 CreateDBJob(context, DOJobsToProcess);
		     }
	     }	
	
		_log.exiting(getClass().getName(), "CreateJob EndTime=" + new Timestamp(new Date().getTime()));		

		return result;

    	} catch (Exception e) {
    	_log.info("<=== CreateJob End: ERROR => Exception in CreateJob");

    	_log.throwing(getClass().getName(), "CreateJob", e);
    	e.printStackTrace();
    	throw e;
    }
}

/**
 * Uses a transaction the caller already holds; otherwise it starts one, commits it after the jobs
 * are created and aborts it on failure, so it ends only a transaction it started itself.
 */
private Map<String, Object> CreateDBJob(Context context, List<PLMDOJobKeyAttributes> DOJobsToProcess) throws Exception {
    _log.entering(getClass().getName(), "CreateDBJob");
	boolean bTBCreated = false;

    try {
		if (!context.isTransactionActive()) {
			context.start(true, bHistoryOff, bHistoryOff);
			bTBCreated = true; // transaction started within this method
		}

		PLMDerivedFormatJobServices objDFormJob = new PLMDerivedFormatJobServices(context);
		Map outMap = objDFormJob.createDerivedFormatJobs(context,DOJobsToProcess);

		if (bTBCreated == true) {
			context.commit();
			}

		_log.info("<=== CreateDBJob End: Job Created Successfully.");
	
	    _log.exiting(getClass().getName(), "CreateDBJob");
		return outMap;

 	} catch (Exception e) {
		if (bTBCreated == true) 
    			context.abort();

	    _log.info("<=== CreateDBJob End: ERROR => Exception in CreateJob");

	     _log.throwing(getClass().getName(), "CreateJob", e);
	     e.printStackTrace();
	     throw e;
 	}
}

/**
 * Follows VPMRepInstance one level in the given directions (CreateJob asks for from only) and
 * returns an object built from the first row's physicalid without calling open, or null when no
 * row comes back; later rows are ignored.
 */
private DomainObject getRelatedObject(Context context, DomainObject dobj, StringList objectSelects, boolean bTo, boolean bFrom) throws Exception {
	_log.entering(getClass().getName(), "getRelatedObject");

	StringList relSelects = new StringList();
    MapList relatedCoreRefList = dobj.getRelatedObjects(context,
			"VPMRepInstance", // relationship pattern
			"*", // object pattern
			objectSelects, // object selects
			relSelects, // relationship selects
			bTo, // to direction
			bFrom, // from direction
			(short) 1, // recursion level
			"", // object where clause
			"", // relationship where clause
			0, null, null, null );

	Iterator PhysRepIterator = relatedCoreRefList.iterator();
    if(PhysRepIterator.hasNext()){
		Map map = (Map) PhysRepIterator.next();
		String type = (String) map.get("type");
		String name = (String) map.get("name");
		String physicalid = (String) map.get("physicalid");
		_log.info("getRelatedObject: "+type+"\\"+physicalid+"\\"+name);
		DomainObject relatedObj = new DomainObject(physicalid); 
	    	_log.exiting(getClass().getName(), "getRelatedObject");
			return relatedObj;
	}
	else {
	    	_log.exiting(getClass().getName(), "getRelatedObject");
			return null;
	}
	

}    

/**
 * Parses the StreamDescriptors attribute: colon-separated streams of the form
 * SDv<version>(<format>,<role>,<type>,<watermark>,...), each value optionally in single quotes.
 * Version 0 needs exactly four values and uses the type as extension, version 1 needs six and adds
 * extension and file name, and version 2 needs seven with a synchro stamp before those two.
 */
class StreamDescriptor { 
	public int version;  // Descriptor version
	public int format;   // Format number
	public String role;
	public String type;
	public String watermarkstamp = "";
	public String synchrostamp = "";
	public String extension = "";  // Extension
	public String filename = "";  // File name
	
	/**
	 * Streams are tried in order until one is valid. Example:
	 * SDv1('1','Rep','CATPart','W1','CATPart','Housing') gives version 1, format 1, type and
	 * extension CATPart and filename Housing.
	 */
	public StreamDescriptor(String desc) throws MatrixException {
		// stays true until a valid descriptor has been read
		boolean encounteredError = true;
		String[] streams = desc.split("\\:");
		for (Iterator it = StringList.asList(streams).iterator(); it.hasNext();) {
			String stream = (String)it.next();
			if (stream==null || stream.isEmpty())
				continue;
			int ib = stream.indexOf('(');
			int ie = stream.indexOf(')');
			// A stream needs the SDv prefix in any letter case and both parentheses, otherwise it
			// is skipped; a non-numeric version or format throws NumberFormatException out of the
			// constructor.
			if (stream.length() > 3 && ib != -1 && ie != -1 && "SDv".equalsIgnoreCase(stream.substring(0,3))) {
				String[] details = stream.substring(ib+1,ie).split(",");
				version = Integer.parseInt(stream.substring(3,ib));
				if (details.length >=4) {
					format = Integer.parseInt(unquote(details[0]));
					// Only format 1 is accepted; a stream in another format moves the loop to the
					// next stream.
					if (format != 1)
						continue;
					role  = unquote(details[1]);
					type  = unquote(details[2]);
					watermarkstamp = unquote(details[3]);
					switch (version) {
					case 0:
						extension = type;
						encounteredError = details.length == 4 ? false : true;
						break;
					case 1:
						if (details.length == 6) {
							extension = unquote(details[4]); 
							filename = unquote(details[5]);
							encounteredError = false; 
						}
						break;
					case 2:
						if (details.length == 7) {
							synchrostamp = unquote(details[4]); 
							extension = unquote(details[5]); 
							filename = unquote(details[6]);
							encounteredError = false; 
						}
						break;
					}
				}
			}
			if (!encounteredError)
				break;
			}
		// The flag is still set when no stream matched, which includes a descriptor with no
		// streams at all.
		if (encounteredError) {
			throw new MatrixException("Invalid Stream Descriptor format.");
		}
	}

	/**
	 * Strips one pair of surrounding single quotes; a value quoted on one side only is returned
	 * unchanged.
	 */
	private String unquote(String s) {
		if (s.startsWith("'") && s.endsWith("'")) {
			return s.substring(1,s.length()-1);
		}
		return s;
	}
}

/**
 * Reads the content of the DerivedOutputFormatGeneration page with MQL and loads it as Java
 * properties, with $1 and $2 filled from the argument array. Returns false when the command fails,
 * no properties load or loading throws; only after true are properties and ActiveEvents ready.
 */
private boolean IsConversionActive(Context context) throws MatrixException {
    _log.entering(getClass().getName(), "IsConversionActive");

	String sName = "DerivedOutputFormatGeneration";
	String sColumn = "content";
	String sCommandStatement = "print page $1 select $2 dump;";
	MQLCommand mqlCommand = new MQLCommand();

	if (!mqlCommand.executeCommand(context, sCommandStatement, new String[]{sName, sColumn})) {
		String returned = mqlCommand.getError();
		System.out.println("---sError-->" + returned);
		_log.info("ERROR => IsConversionActive sError=" + returned);

		return false;
	}
	
	String sContent = mqlCommand.getResult();

	properties = new Properties();

	try {
		// Properties.load reads the bytes as ISO 8859-1, while getBytes uses the platform default
		// charset.
		InputStream stream = new ByteArrayInputStream(sContent.getBytes());
		properties.load(stream);
		
		if ( properties.isEmpty() || properties.size() == 0 )
			return false;
		
		String DOFParameterGenerateXVLFormat = properties.getProperty("DOFParameterGenerateXVLFormat");
		
		if ( DOFParameterGenerateXVLFormat != null && DOFParameterGenerateXVLFormat.equalsIgnoreCase("true")) {
			
			// XVL is appended with | to an existing value, e.g. STEP becomes STEP|XVL; a missing
			// key is created with XVL alone.
			if ( properties.containsKey(XVL_CATIAV5_KEY) ) {
				String value = properties.getProperty(XVL_CATIAV5_KEY);
				value = value + KEY_SEPARATOR + XVL_VALUE;
				properties.setProperty(XVL_CATIAV5_KEY, value);
			} else
				properties.put(XVL_CATIAV5_KEY, XVL_VALUE);
			
			if ( properties.containsKey(XVL_3DEXPERIENCE_KEY) ) {
				String value = properties.getProperty(XVL_3DEXPERIENCE_KEY);
				value = value + KEY_SEPARATOR + XVL_VALUE;
				properties.setProperty(XVL_3DEXPERIENCE_KEY, value);
			} else
				properties.put(XVL_3DEXPERIENCE_KEY, XVL_VALUE);
			
		}
		
		// A key such as PROMOTE.FROZEN|CATIAV5|CATPART adds PROMOTE.FROZEN, and a key without |,
		// such as DOFParameterGenerateXVLFormat, adds nothing.
		ActiveEvents = new StringList();
		
		Enumeration enm = properties.keys();
		while (enm.hasMoreElements()) {
			String key = enm.nextElement().toString();
			if(key.contains(KEY_SEPARATOR)) {
				StringList keyTokens = StringList.asList(key.split("\\" + KEY_SEPARATOR));
				if ( keyTokens.size() > 0 )
					ActiveEvents.add(keyTokens.get(0));
			} 
		}
		
	} catch (Exception e) {
		_log.throwing(getClass().getName(), "IsConversionActive", e);
		e.printStackTrace();
		return false;
	}

    _log.exiting(getClass().getName(), "IsConversionActive");
	return true;
}

/**
 * Splits one object's history text into entries event+date+details, or just the event name when
 * the entry has no time: field; the user of the first timed entry is stored as the global RPE
 * value USER.
 */
private static StringList parseEvents(Context context, String str) throws Exception {

    StringList valueList = new StringList();
    String date = "";
    int datePosition = 0;
    String user = "";
    String displayDate = "";
    boolean displayMeridian = false;  // support meridian format of Date 
    int timeFields = 2; // support date format without seconds, e.g. "nov/ 13/ yr 2009 10:33 AM"
    // mer in the format turns on AM/PM detection, and its colons set timeFields: none gives 0, one
    // gives 1, more give 2.
    String mxDateTimeFormat = Environment.getValue(context ,"MX_NORMAL_DATETIME_FORMAT");
	if ( mxDateTimeFormat == null || "".equals(mxDateTimeFormat) ||"null".equals(mxDateTimeFormat) ) {
		mxDateTimeFormat = DEFAULT_DATE_FORMAT;
	}
        if (mxDateTimeFormat.indexOf("mer") >= 0) {
            displayMeridian = true;
        }
        int hmsFieldIndicator = mxDateTimeFormat.indexOf(":");
        if (hmsFieldIndicator == -1) {
            timeFields = 0; // no time separators
        } else if (hmsFieldIndicator == mxDateTimeFormat.lastIndexOf(":")) {
            timeFields = 1; // no seconds
        }
    int nextEventPosition = -1;
    while ((nextEventPosition = str.indexOf(TRANS_HISTORY_EVENT_DELIMITER)) != -1) 
    {
		//Get event name
        int lineBreakPosition = 0;
        String strValue = "";
		// The event name is the text between the previous line break and the marker, e.g. promote.
		lineBreakPosition = str.substring(0, nextEventPosition).trim().lastIndexOf("\n");
		strValue = str.substring(lineBreakPosition + 1, nextEventPosition).trim();
        // str is cut after each marker, so the loop ends once no marker is left.
        str = str.substring(nextEventPosition + TRANS_HISTORY_EVENT_DELIMITER.length());
        datePosition = str.indexOf("time:");
        if (datePosition != -1) 
        {
            if (user.equals("")) 
            {
                user = str.substring(0, datePosition).trim();
                PropertyUtil.setGlobalRPEValue(context ,"USER", user);
            }
            // position starts on the colon of time: and each pass moves it to the next colon. With
            // timeFields 2 and " time: 11/13/2009 10:33:05 AM state: Frozen", the third pass lands
            // on the colon of state:, so date becomes " 11/13/2009 10:33:05 AM state".
            int position = datePosition + 4;

			//Get user activity details
            int iteration = 0;
            while (iteration <= timeFields) {
                date = str.substring(position + 1, str.length());
                int colonPosition = date.indexOf(":");
                position += colonPosition + 1;

                if (iteration == timeFields) {
                    date = str.substring(datePosition + 5, position);
                }
                iteration++;
            }
                     
			//Get date of activity
            int mLocation = -1;
            if (displayMeridian) {
                mLocation = date.indexOf(TRANS_HISTORY_TIME_DELIMITER1) == -1 ? date.indexOf(TRANS_HISTORY_TIME_DELIMITER2) : date.indexOf(TRANS_HISTORY_TIME_DELIMITER1);
            }
            // With a meridian the date ends two characters after the space before AM or PM;
            // without one it ends two digits after the last colon. The example gives 11/13/2009
            // 10:33:05 AM either way.
            if (mLocation == -1) {
                position = date.lastIndexOf(":");
            } else {
                position = mLocation - 1;
            }
           
            displayDate = date.substring(0, position + 3).trim();
            
			//Get details of activity
            String actionTaken = str.substring(str.indexOf(displayDate) + displayDate.length() + 1, str.indexOf("\n") == -1 ? str.length() : str.indexOf("\n"));
            
            valueList.add(strValue + "+" + displayDate + "+" + actionTaken.trim());
        } 
         else 
        {
               valueList.add(strValue);
        }
    }
	return valueList;
}

/**
 * Returns a map from <id>_<type> to that object's parseEvents entries joined with |. A record is
 * stored when the next id= is found and the last one after the loop, so text without id= stores an
 * empty entry under a null key.
 */
private static HashMap parseHistory(Context context, String history) throws Exception
{
   HashMap map = new HashMap();

   if (history.isEmpty())
      return map;

   try
   {
	   String str = history;
	   // parse out Business Object and list of actions
	   String objectId = null;
	   StringList objectList = new StringList();

       int objectPosition = -1;
       do
       {
          objectPosition = str.indexOf(TRANS_HISTORY_OBJECT_DELIMITER);
          if (objectPosition != -1)
          {
          if (objectId != null)
	         map.put(objectId, FrameworkUtil.join(objectList, "|"));

    	   objectList = new StringList();

          int typePosition = str.indexOf(TRANS_HISTORY_TYPE_DELIMITER);

          if (typePosition != -1)
          {
             // The id is the text between id= and type=, and the type is the text up to
             // triggerName=; the event text starts after history=.
             objectId = str.substring(objectPosition + TRANS_HISTORY_OBJECT_DELIMITER.length(), typePosition).trim();
             str = str.substring(typePosition + TRANS_HISTORY_TYPE_DELIMITER.length());
          }    
    
          int triggerNamePosition = str.indexOf(TRANS_HISTORY_TRIGGER_DELIMITER); 
          int historyPosition = str.indexOf(TRANS_HISTORY_HISTORY_START_DELIMITER); 
	      String type = str.substring(0, triggerNamePosition).trim();
		  if( objectId != null  )
       		objectId = objectId + "_" + type;

          str = str.substring(historyPosition + TRANS_HISTORY_HISTORY_START_DELIMITER.length());

          // The next record must start on a new line, so an id= inside event text that has no line
          // break before it does not split the record.
          objectPosition = str.indexOf("\n" + TRANS_HISTORY_OBJECT_DELIMITER);
          String events = "";
          if (objectPosition != -1)
          {
             events = str.substring(0, objectPosition);
             str = str.substring(objectPosition);
          }
          else
             events = str;

          // These entries are stored under objectId on the next pass or after the loop ends.
          objectList = parseEvents(context, events);
          }
       } while (objectPosition != -1);
	   map.put(objectId, FrameworkUtil.join(objectList, "|"));

      }
      catch (Exception ex)
      {
         ex.printStackTrace();
         throw ex;
      }
   return map;
}



}
