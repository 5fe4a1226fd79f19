/*
 * Holds one call-history entry, for a call or a fax, filled either from a linphone CallLog or
 * through setters. It stores direction, status, start date and duration, plus fax metadata and the
 * recordings attached to the call. parseRecordsData turns a semicolon-separated recordings string
 * into arrays. recordsDataList keeps those that belong to the current user's extension and repeats
 * each by its count. getRecordPath then builds one URL when exactly one entry remains, and
 * getRecordsPath builds URL and label pairs when several remain. Both use the host and port from
 * LinphonePreferences.
 */
package org.linphone;

import android.content.Context;
import android.text.format.DateFormat;

import com.belribex.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.oldmediastream.Log;

public class SyntheticCallLog {

    /**
     * getFaxPath, isFaxDataError and isFaxDataError's callers compare the type against the literal
     * "fax", which matches TYPE_FAX.
     */
    public static final String TYPE_CALL = "call";
    public static final String TYPE_FAX = "fax";

    private String name;
    private String organization;
    private Call.Dir direction;
    private Call.Status status = Call.Status.Success;
    private Long startDate;
    private int callDuration = 0;
    private String callId = "0";
    private String type = "";
    private String faxFile = "";
    private boolean isOutgoingfax = false;


    private String src, dst, timeZone;
    /**
     * Each element has seven strings: the repeat count, five dash-separated fields from the
     * recording name, then the file extension.
     */
    private List<String[]> recordsData = new ArrayList<>();
    /**
     * Index 0 holds the status marker checked against "ERR", and index 3 holds the error text
     * returned by getErrorString.
     */
    private String[] faxData;

    /**
     * Stays -1 until set; equals compares only this value, so any two entries with unset ids count
     * as equal.
     */
    private int logId = -1;
    private CallLog sourceCallLog = null;
    public SyntheticCallLog(){

    }

    public SyntheticCallLog(CallLog cl){
        setCallLog(cl);
    }

    public void setOutgoingfax(boolean state){
        isOutgoingfax = state;
    }
    public boolean isOutgoingfax(){
        return isOutgoingfax;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setFaxData(String[] faxData) {
        this.faxData = faxData;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public List<String[]> getRecordsData() {
        return recordsData;
    }

    /**
     * Clears earlier results, then keeps only records containing "-{n}.wav|" or "-{n}.mp3|"; all
     * other records are silently skipped.
     */
    public void parseRecordsData(String recordsData){
        this.recordsData.clear();
        String [] listRecords = recordsData.split(";");
        for(String record: listRecords){
            if(record.contains("-{n}.wav|")||record.contains("-{n}.mp3|")){
                String extention = "wav";
                // When both markers appear, mp3 wins because this check runs after the wav
                // default.
                if(record.contains("-{n}.mp3|")){
                    extention = "mp3";
                }

                record = record.startsWith("R:")?record.substring(2):record;
                String [] arrRec = record.split("[|]");
                if(arrRec.length>=2){
                    String countRec = arrRec[1];
                    // Example: "R:a-b-c-d-e-{n}.wav|2" loses "R:", splits on "|" into name and
                    // "2", then on "-" into six parts, giving {"2","a","b","c","d","e","wav"}.
                    String [] dataRec = arrRec[0].split("-");
                    if(dataRec.length>=5){
                        String correctRecordData[] = new String[]{countRec,dataRec[0],dataRec[1],dataRec[2],dataRec[3],dataRec[4],extention};
                        this.recordsData.add(correctRecordData);
                    }
                }
            }
        }
    }

    public void setSrc(String src) {
        this.src = src;
    }
    public String getSrc() {
        return src;
    }
    public void setDst(String dst) {
        this.dst = dst;
    }
    public String getDst() {
        return dst;
    }
    public String getFaxFile() {
        return faxFile;
    }
    public void setFaxFile(String faxFile) {
        this.faxFile = faxFile;
    }


    public void setType(String type) {
        this.type = type;
    }
    public String getType() {
        return this.type;
    }

    public void setLogId(int logId) {
        this.logId = logId;
    }
    public int getLogId() {
        return logId;
    }

    /**
     * A null list yields null rather than an empty list; each CallLog is wrapped in its own
     * instance.
     */
    public static List<SyntheticCallLog> converList(List<CallLog> callLogList){
        if(callLogList==null) return null;
        List<SyntheticCallLog> list = new ArrayList<>();
        for(CallLog cl: callLogList){
            list.add(new SyntheticCallLog(cl));
        }
        return  list;
    }

    public static List<SyntheticCallLog> converList(CallLog[] callLogList){

        return converList(Arrays.asList(callLogList));
    }

    public CallLog getCallLog(){
        return sourceCallLog;
    }

    /**
     * The source is stored even when null, but a null log leaves direction, status, date and
     * duration as they were.
     */
    public void setCallLog(CallLog cl){

        this.sourceCallLog = cl;

        if(cl == null) return;

        this.direction = cl.getDir();
        this.status = cl.getStatus();
        this.startDate = cl.getStartDate();
        this.callDuration = cl.getDuration();

    }

    public String getOrganization() {
        return organization;
    }
    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }



    public Call.Dir getDir() {
        return direction;
    }
    public void setDirection(Call.Dir direction) {
        this.direction = direction;
    }

    public Call.Status getStatus() {
        return status;
    }
    public void setStatus(Call.Status status) {
        this.status = status;
    }

    /**
     * startDate is a boxed Long that starts as null, so calling this before any setter or
     * setCallLog throws NullPointerException on unboxing.
     */
    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long sd) {
        this.startDate = sd;
    }

    public void setStartDate(String sd) {
        // Long.valueOf throws NumberFormatException for null or non-numeric text.
        this.startDate = Long.valueOf(sd);
    }


    public int getDuration() {
        return callDuration;
    }
    public void setCallDuration(int callDuration) {
        this.callDuration = callDuration;
    }

    public String getCallId() {
        return callId;
    }
    public void setCallId(String callId) {
        this.callId = callId;
    }


    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof SyntheticCallLog)) return  false;
        try{
            return this.logId==((SyntheticCallLog)obj ).logId;
        }catch (Exception e){
            e.printStackTrace();
        }
        return  false;
    }

    /**
     * A linear scan using equals, so it matches by logId; returns -1 when no entry matches.
     */
    static int indexOf(List<SyntheticCallLog> list,SyntheticCallLog item) {
        int index = -1;
        for (int i = 0; i < list.size(); i++) {
            if(list.get(i).equals(item)) return i;
        }
        return index;
    }

    public String getFaxPath() {
        String faxpath = null;
            if("fax".equals( getType() )){
                String faxpartpath = getDir()==Call.Dir.Incoming?"/spoolview/faxin/":"/spoolview/faxout/";

                String domain = LinphonePreferences.instance().getCurrentHost();
                String port = LinphonePreferences.instance().getCurrentPort();
                domain = "https://"+domain+ ":"+ port + faxpartpath;
                faxpath = domain+getFaxFile();
            }
        return  faxpath;
    }

    /**
     * Returns null when the extension is null or anything throws, for example a non-numeric count.
     * Records whose index 3 field equals the extension are added count times, so a count of "3"
     * adds the same array three times.
     */
    public List<String[]> recordsDataList(){
        try{
            String ext = LinphoneManager.getInstance().mDetails.getExtension();
            if(ext==null) return  null;
            List<String[]> listRecords = getRecordsData();
            List<String[]> list = new ArrayList<>();
            for(String[] rec: listRecords){
                if(ext.equals(rec[3])){
                    int count = Integer.parseInt(rec[0]);
                    for(int i = 0;i<count;i++){
                        list.add(rec);
                    }
                }
            }
            return  list;
        }catch (Exception e){
            e.printStackTrace();
        }
        return  null;
    }

    /**
     * Builds a URL only when exactly one entry remains; the five name fields are joined with
     * dashes, then "-0." and the extension are added. Zero or several entries give null.
     */
    public String getRecordPath(){
        try{
            List<String[]> list = recordsDataList();
            if(list==null) return  null;
            int size = list.size();
            if(size==1){
                String domain = LinphonePreferences.instance().getCurrentHost();
                String port = LinphonePreferences.instance().getCurrentPort();
                return "https://"+domain+":"+port+"/spoolview/recordings/"+list.get(0)[1]+"-"+list.get(0)[2]+"-"+ list.get(0)[3]+"-"+list.get(0)[4] +"-"+ list.get(0)[5] +"-0."+list.get(0)[6];
            }


        }catch (Exception e){
            e.printStackTrace();
        }
        return  null;

    }

    /**
     * Works only when more than one entry remains, returning {url, label} pairs in list order. Any
     * parse failure in one entry makes the whole result null.
     */
    public List<String[]> getRecordsPath(Context context) {
        try{
            List<String[]> list = recordsDataList();
            if(list==null) return  null;
            int size = list.size();
            if(size>1){
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss Z");
                SimpleDateFormat sdfNoTime = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss");
                List<String[]> listRecords = new ArrayList<>();
                String domain = LinphonePreferences.instance().getCurrentHost();
                String port = LinphonePreferences.instance().getCurrentPort();
                int part = 1;
                String unicteByRecord = null;
                for(String[] rec: list){
                    // part numbering restarts for each new recording id
                    if(!rec[5].equals(unicteByRecord)){
                        part =1;
                    }

                    unicteByRecord = rec[5];

                    String date = rec[1];
                    // Keeps the text before the first "/" in the date field. A field without "/"
                    // makes indexOf return -1, substring throws, and the method returns null.
                    date = date.substring(0,date.indexOf("/"))+" ";
                    String time = date+rec[2];
                    if(getTimeZone()!=null){
                        time+=" ";
                        time+=getTimeZone();
                    }
                    Date dt=null;

                    // The pattern ending in Z is used only when a time zone was appended to the
                    // text; otherwise it is parsed in the device's default zone.
                    if(getTimeZone()!=null){
                        dt=sdf.parse(time);
                    }else{
                        dt=sdfNoTime.parse(time);
                    }


                    SimpleDateFormat stf = (SimpleDateFormat) DateFormat.getTimeFormat(context);
                    String pattern = stf.toLocalizedPattern();
                    String timeFormat = "";

                    // Adds seconds to the device's time pattern, for example "h:mm a" becomes
                    // "h:mm:ss a" and "HH:mm" becomes "HH:mm:ss".
                    if(pattern.contains("mm a")){
                        timeFormat = pattern.replace("mm a","mm:ss a");
                    }else{
                        timeFormat = pattern.replace("mm","mm:ss");
                    }

                    String timeText = new SimpleDateFormat(timeFormat).format(dt);
                    String text = DateFormat.getDateFormat(context).format(dt)+" "+timeText + " "+context.getString(R.string.part)+" "+part;


                    // The file suffix is zero-based (part - 1) while the label is one-based, so
                    // three copies of one recording give suffixes -0, -1 and -2, labelled parts 1
                    // to 3.
                    String url= "https://"+domain+":"+port+"/spoolview/recordings/"+rec[1]+"-"+rec[2]+"-"+ rec[3]+"-"+rec[4] +"-"+ rec[5] +"-"+(part-1)+"."+rec[6];

                    String [] recorcData = {url,text};
                    Log.i("iserStringRecords: "+text);
                    listRecords.add(recorcData);
                    part++;
                }

                return listRecords;
            }


        }catch (Exception e){
            e.printStackTrace();
        }
        return  null;
    }

    /**
     * True only for a fax entry whose faxData starts with "ERR"; an empty array throws, which is
     * caught and gives false.
     */
    public boolean isFaxDataError(){
        try{
            if(!"fax".equals( getType() )) return false;
            if(faxData==null) return false;
            return "ERR".equals(faxData[0]);
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the fourth faxData element for an error entry; an array shorter than four throws,
     * which is caught and gives null.
     */
    public String getErrorString(){
        try{
            if(!isFaxDataError()) return null;
            return faxData[3];
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        return "SyntheticCallLog{" +
                "name='" + name + '\'' +
                ", organization='" + organization + '\'' +
                ", direction=" + direction +
                ", status=" + status +
                ", startDate=" + startDate +
                ", callDuration=" + callDuration +
                ", callId='" + callId + '\'' +
                ", type='" + type + '\'' +
                ", faxFile='" + faxFile + '\'' +
                ", src='" + src + '\'' +
                ", dst='" + dst + '\'' +
                ", timeZone='" + timeZone + '\'' +
                ", isOutgoingfax=" + isOutgoingfax +
                ", recordsData=" + recordsData +
                ", faxData=" + Arrays.toString(faxData) +
                ", logId=" + logId +
                ", sourceCallLog=" + sourceCallLog +
                '}';
    }
}
