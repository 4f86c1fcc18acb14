/*
 * Collects the attributes of one test or hook run through chained setters and turns them into flat
 * maps for a "started" or "finished" event payload. dataForEvent chooses between startedEventData
 * and finishedEventData by event name. Both merge the same basic, file, meta, integrations and
 * rerun sections under one id that getOrSetUuid creates lazily, and the finished payload also adds
 * result details. startedAt must be set before either payload is built or stop is called, and
 * finishedEventData also needs a result and finish time, which stop, skip or the setters provide.
 */
package com.browserstack.testOps;

import com.browserstack.utils.ObservabilitySeleniumUtilityMethods;
import com.browserstack.utils.UtilityMethods;

import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.simple.JSONObject;

public class EventData {
    private String name = null;
    private String code = null;
    private String uuid = null;
    private String filePath = null;
    private Instant startedAt = null;
    private String framework = null;
    /**
     * Tags and scopes default to empty lists, so the payload carries [] unless a setter replaces
     * them with null.
     */
    private List<String> tags = new ArrayList<>();
    private List<String> scopes = new ArrayList<>();
    private String rerunId = null;
    private Instant finishedAt = null;
    private String eventType = null;
    /**
     * Read by resultDetails, which dereferences it without a check, so stop, skip or setResult
     * must run before a finished payload is built.
     */
    private Result result;
    /**
     * Milliseconds, either supplied to stop or derived there from startedAt and finishedAt.
     */
    private Long duration;
    private Map<String, Object> meta;
    /**
     * Set only by setFilePathFromClassName and used by fileDetails to derive the path relative to
     * the git location.
     */
    private String absoluteFilePath = null;
    private String retryOf = null;

    public String uuid() {
        return uuid;
    }

    public EventData setName(String name) {
        this.name = name;
        return this;
    }

    public EventData setCode(String code) {
        this.code = code;
        return this;
    }

    public EventData setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    /**
     * Always replaces any existing id, unlike getOrSetUuid, which keeps one already set.
     */
    public EventData setUuid() {
        this.uuid = UUID.randomUUID().toString();
        return this;
    }

    public EventData setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    /**
     * Turns a class name into a file path relative to the working directory. For example
     * "com.example.LoginTest$Inner" becomes "com/example/LoginTest" before the search. If the
     * matcher returns "/work/src/test/java/com/example/LoginTest.java" and the working directory
     * is "/work", filePath becomes "src/test/java/com/example/LoginTest.java". If nothing matches,
     * both paths are null.
     */
    public EventData setFilePathFromClassName(String className) {
        String currentWorkingDirectory = Paths.get(".").toAbsolutePath().normalize().toString();
        // Drop the nested class suffix so the outer class source file is matched
        int nestedClassIndex = className.indexOf('$');
        if (nestedClassIndex >= 0) {
            className = className.substring(0, nestedClassIndex);
        }
        String testResultFileAbsolutePath = UtilityMethods.findFileMatcher(currentWorkingDirectory, className.replace(".", File.separator));
        // substring(1) drops the separator that is left once the working-directory prefix is
        // removed.
        this.filePath = testResultFileAbsolutePath != null ? testResultFileAbsolutePath.replace(currentWorkingDirectory, "").substring(1) : null;
        this.absoluteFilePath = testResultFileAbsolutePath;
        return this;
    }

    public EventData setStartedAt(Instant time) {
        this.startedAt = time;
        return this;
    }

    public EventData setStartedAt() {
        this.startedAt = Instant.now();
        return this;
    }

    public EventData setFramework(String framework) {
        this.framework = framework;
        return this;
    }

    public EventData setTags(List<String> tags) {
        this.tags = tags;
        return this;
    }

    public EventData setScope(List<String> scopes) {
        this.scopes = scopes;
        return this;
    }

    public EventData setRerunId(String rerunId) {
        this.rerunId = rerunId;
        return this;
    }

    public EventData setFinishedAt(Instant finishedAt) {
        this.finishedAt = finishedAt;
        return this;
    }

    public EventData setFinishedAt() {
        this.finishedAt = Instant.now();
        return this;
    }

    public EventData setEventType(String eventType) {
        this.eventType = eventType;
        return this;
    }

    public EventData setDuration(Long duration) {
        this.duration = duration;
        return this;
    }

    public EventData setResult(Result result) {
        this.result = result;
        return this;
    }

    public EventData setMeta(Map<String, Object> meta) {
        this.meta = meta;
        return this;
    }

    public EventData setRetryOf(String retryOf) {
        this.retryOf = retryOf;
        return this;
    }

    /**
     * An empty id counts as missing. Once generated, the same id is reused, so the started and
     * finished payloads for one run share it.
     */
    public String getOrSetUuid(){
        if (this.uuid == null || this.uuid.isEmpty()){
            this.uuid = UUID.randomUUID().toString();
        }
        return this.uuid;
    }

    /**
     * file_name and location both carry the working-directory-relative path. vc_filepath is
     * relative to the path returned by findGitConfigPath: "/repo" and "/repo/src/A.java" give
     * "src/A.java". It stays null if either path is missing.
     */
    public Map<String, String> fileDetails(){
        String gitPath = UtilityMethods.findGitConfigPath(Paths.get(".").toAbsolutePath().normalize().toString());
        String vcFilePath = null;
        if (gitPath != null && this.absoluteFilePath != null){
            vcFilePath = this.absoluteFilePath.replace(gitPath, "").substring(1);
        }
        Map fileDetails = new HashMap<>();
        fileDetails.put("file_name", this.filePath);
        fileDetails.put("location", this.filePath);
        fileDetails.put("vc_filepath", vcFilePath);
        return fileDetails;
    }

    /**
     * The "started_at" entry calls toString on startedAt, so building this with no start time
     * throws a NullPointerException. retry_of is left out entirely when unset, rather than sent as
     * null.
     */
    public Map<String, Object> basicDetails(){
        Map basicDetails = new HashMap<String, Object>();
        Map testData = new HashMap();
        testData.put("lang", "java");
        testData.put("code", this.code);
        basicDetails.put("name", this.name);
        basicDetails.put("type", this.eventType);
        basicDetails.put("body", testData);
        basicDetails.put("scopes", this.scopes);
        basicDetails.put("tags", this.tags);
        basicDetails.put("framework", this.framework);
        basicDetails.put("started_at", this.startedAt.toString());
        if (this.retryOf != null){
            basicDetails.put("retry_of", this.retryOf);
        }
        return basicDetails;
    }

    public Map<String, Object> metaDetails(){
        Map metaDetails = new HashMap();
        metaDetails.put("meta", this.meta);
        return metaDetails;
    }

    /**
     * With no rerun id this returns an empty map, so the callers' putAll adds nothing.
     */
    public Map<String, Object> rerunDetails(){
        Map rerunDetails = new HashMap();
        if (this.rerunId == null){
            return rerunDetails;
        }
        Map customRerunDetails = new HashMap();
        customRerunDetails.put("rerun_name", this.rerunId);
        rerunDetails.put("customRerunParam", customRerunDetails);
        return rerunDetails;
    }

    public Map<String, Object> integrationsData(){
        JSONObject captureInfo = ObservabilitySeleniumUtilityMethods.getIntegrationsData(null, null);
        Map integrationsData = new HashMap();
        integrationsData.put("integrations", captureInfo);
        return integrationsData;
    }

    /**
     * "result" is put last, so a started payload always reports "pending". None of the merged
     * sections produces that key.
     */
    public Map<String, Object> startedEventData(){
        Map startedEventData = new HashMap<String, Object>();
        startedEventData.put("uuid", this.getOrSetUuid());
        startedEventData.putAll(this.basicDetails());
        startedEventData.putAll(this.fileDetails());
        startedEventData.putAll(this.metaDetails());
        startedEventData.putAll(this.integrationsData());
        startedEventData.putAll(this.rerunDetails());
        startedEventData.put("result", "pending");
        return startedEventData;
    }

    /**
     * A "failed" result adds failure_type and a one-element "failure" list holding the backtrace.
     * Any other result gets only the finish time, duration and result.
     */
    public Map<String, Object> resultDetails(){
        Map resultDetails = new HashMap<String, Object>();
        resultDetails.put("finished_at", this.finishedAt.toString());
        resultDetails.put("duration_in_ms", this.duration);
        resultDetails.put("result", this.result.getResult());
        if ("failed".equals(this.result.getResult())){
            resultDetails.put("failure_type", this.result.failureType());
            List failureData = new ArrayList();
            Map logEntry = new HashMap();
            logEntry.put("backtrace", this.result.backtrace());
            failureData.add(logEntry);
            resultDetails.put("failure", failureData);
        }
        return resultDetails;
    }

    public Map<String, Object> finishedEventData() {
        Map finishedEventData = new HashMap<String, Object>();
        finishedEventData.put("uuid", getOrSetUuid());
        finishedEventData.putAll(this.basicDetails());
        finishedEventData.putAll(this.fileDetails());
        finishedEventData.putAll(this.resultDetails());
        finishedEventData.putAll(this.metaDetails());
        finishedEventData.putAll(this.integrationsData());
        finishedEventData.putAll(this.rerunDetails());
        return finishedEventData;
    }

    /**
     * Any other name, including null, yields null.
     */
    public Map<String, Object> dataForEvent(String eventName) {
        if (Objects.equals(eventName, "TestRunStarted") || Objects.equals(eventName, "HookRunStarted")) {
            return this.startedEventData();
        } else if (Objects.equals(eventName, "TestRunFinished") || Objects.equals(eventName, "HookRunFinished")) {
            return this.finishedEventData();
        }
        return null;
    }

    public String eventKey() {
        return null;
    }

    /**
     * An explicit finish time wins. Otherwise an earlier finish time is kept, or the current
     * instant is used. A missing duration is derived, so a start of 10:00:00.000 and a finish of
     * 10:00:01.250 give 1250 ms. A null result leaves the previous result in place.
     */
    public void stop(Result result, Instant finishedAt, Long duration) {
        if (finishedAt != null) {
            setFinishedAt(finishedAt);
        }
        if (this.finishedAt == null) {
            setFinishedAt(Instant.now());
        }
        if (duration == null) {
            setDuration(Duration.between(startedAt, this.finishedAt).toMillis());
        } else {
            setDuration(duration);
        }
        if (result != null) {
            setResult(result);
        }
    }

    public void stop(Result result) {
        this.stop(result, null, null);
    }

    /**
     * Start and finish share one instant and the result becomes skipped. Duration is left as it
     * was.
     */
    public void skip() {
        this.finishedAt = this.startedAt = Instant.now();
        this.result = Result.skipped();
    }
}
