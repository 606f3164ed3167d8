/*
 * Resolves the endpoint URLs of six fixed agent services, either from an override property or by
 * appending each service's static path to one of the configured upload or collector roots. Each
 * URL lives in a UrlContext. When a context has two or more roots, getUrl picks a new random root
 * after setFailed has flagged the context or once its refresh time has passed. Lookups by service
 * and resource name go through an unmodifiable map built once in the constructor, with keys from
 * buildLookupKey.
 */
package oracle.apmaas.agent.runtime.transport;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.common.utility.StringUtil;
import oracle.apmaas.common.utility.TimeUtils;
import oracle.apmaas.common.utility.property.DynamicPropertyInt;
import oracle.apmaas.common.utility.trace.CommonLogger;
import oracle.apmaas.common.utility.trace.ICommonLogger;

public class EmaasStaticUrl {

  private static final ICommonLogger logger = CommonLogger.getLogger("oracle.apmaas.common.agentToEngine.emaas");

  /**
   * Each constant holds a service name, a version that is always null here, the resource name used
   * in its lookup key, and the path appended to a root; its key is built the same way callers
   * build theirs.
   */
  static enum StaticLookup {
    SECURITY_SERVICE_REG_MANAGER_KEY("SecurityService", null, "regmanager"                                               , "static/regmanager"),
    MESSAGE_CONTROLLER_NEXT_MESSAGE_KEY("MessageController", null, "exchange/nextMessage", "static/messageservice/nextMessage"),
    MESSAGE_CONTROLLER_ACKNOWLEDGE_KEY("MessageController", null, "exchange/acknowledge", "static/messageservice/acknowledge"),
    DATA_RECEIVER_STORAGE_KEY("DataReceiver.storage"         , null, "storage"                                           , "static/data.storage"),
    COLLECTOR_COLLECTOR_KEY("ApmClientCollector"             , null, "static/collector"                                  , "APMaaSCollector/external/collector"),
    COLLECTOR_JSLIBRARY_KEY("ApmClientCollector"             , null, "static/staticjs"                                   , "APMaaSCollector/external/collector/staticlib/apmeum.js");

    final String serviceName;
    final String version;
    final String resourceName;
    final String staticPath;
    final String key;

    StaticLookup(String serviceName, String version, String resourceName, String staticPath) {
      this.serviceName = serviceName;
      this.version = version;
      this.resourceName = resourceName;
      this.staticPath = staticPath;
      this.key = buildLookupKey(serviceName, version, resourceName);
    }
  }

  /**
   * Because this list is empty, the partition-taking getUrl always discards the partition it is
   * given.
   */
  private static final List<String> SERVICE_WITH_PARTITION = Arrays.asList();

  /**
   * The TTL is in seconds and defaults to 86400. Instance field initializers run before the
   * constructor body, so the value is already set when the UrlContexts built below call updateURL.
   */
  private final DynamicPropertyInt connectionTTL = new DynamicPropertyInt("oracle.apmaas.agent.connection.TTL.seconds", 24*60*60);

  private final String[] uploadRoots;
  private final String[] collectorRoots;
  private final UrlContext regManagerUrl;
  private final UrlContext dataStorageUrl;
  private final UrlContext nextMessageUrl;
  private final UrlContext acknowledgeUrl;
  private final UrlContext collectorUrl;
  private final UrlContext jsLibraryUrl;
  private final Map<String, UrlContext> contextMap;

  /**
   * Both arrays and all their elements must be non-null, because the loops read length and call
   * trim on each entry; an empty array gives contexts whose URL is null.
   */
  public EmaasStaticUrl(String[] uploadRoots, String[] collectorRoots) {

    /* Normalize upload roots to end with a slash */
    this.uploadRoots = new String[uploadRoots.length];
    // Trimming and adding a trailing slash lets the static path be concatenated directly, so "
    // host/root " plus "static/regmanager" gives "host/root/static/regmanager".
    for(int i = 0, n = uploadRoots.length; i < n; i++) {
      String root = uploadRoots[i].trim();
      this.uploadRoots[i] = root.endsWith("/") ? root : root + '/';
    }

    /* Normalize collector roots to end with a slash */
    this.collectorRoots = new String[collectorRoots.length];
    for(int i = 0, n = collectorRoots.length; i < n; i++) {
      String root = collectorRoots[i].trim();
      this.collectorRoots[i] = root.endsWith("/") ? root : root + '/';
    }

    /* Check for override properties for each url */
    final String regManagerUrlProp = GlobalDefinitions.getProperty("oracle.apmaas.agent.regManagerUrl");
    final String dataStorageUrlProp = GlobalDefinitions.getProperty("oracle.apmaas.agent.dataStorageUrl");
    final String nextMessageUrlProp = GlobalDefinitions.getProperty("oracle.apmaas.agent.nextMessageUrl");
    final String acknowledgeUrlProp = GlobalDefinitions.getProperty("oracle.apmaas.agent.acknowledgeUrl");
    final String collectorUrlProp = GlobalDefinitions.getProperty("oracle.apmaas.agent.collectorUrl");
    final String jsLibraryUrlProp = GlobalDefinitions.getProperty("oracle.apmaas.agent.jsLibraryUrl");

    /* Use the override url if set, otherwise the roots */
    if( StringUtil.isEmpty(regManagerUrlProp)) {
      this.regManagerUrl = new UrlContext(StaticLookup.SECURITY_SERVICE_REG_MANAGER_KEY, this.uploadRoots);
    } else {
      // An override URL is only trimmed. No slash or static path is added, and with no roots the
      // context never rotates or refreshes.
      this.regManagerUrl = new UrlContext(StaticLookup.SECURITY_SERVICE_REG_MANAGER_KEY, regManagerUrlProp.trim());
    }

    if( StringUtil.isEmpty(nextMessageUrlProp)) {
      this.nextMessageUrl = new UrlContext(StaticLookup.MESSAGE_CONTROLLER_NEXT_MESSAGE_KEY, this.uploadRoots);
    } else {
      this.nextMessageUrl = new UrlContext(StaticLookup.MESSAGE_CONTROLLER_NEXT_MESSAGE_KEY, nextMessageUrlProp.trim());
    }

    if( StringUtil.isEmpty(acknowledgeUrlProp)) {
      this.acknowledgeUrl = new UrlContext(StaticLookup.MESSAGE_CONTROLLER_ACKNOWLEDGE_KEY, this.uploadRoots);
    } else {
      this.acknowledgeUrl = new UrlContext(StaticLookup.MESSAGE_CONTROLLER_ACKNOWLEDGE_KEY, acknowledgeUrlProp.trim());
    }

    if( StringUtil.isEmpty(dataStorageUrlProp)) {
      this.dataStorageUrl = new UrlContext(StaticLookup.DATA_RECEIVER_STORAGE_KEY, this.uploadRoots);
    } else {
      this.dataStorageUrl = new UrlContext(StaticLookup.DATA_RECEIVER_STORAGE_KEY, dataStorageUrlProp.trim());
    }

    if( StringUtil.isEmpty(collectorUrlProp)) {
      // The collector and JS library contexts draw from the collector roots; the other four use
      // the upload roots.
      this.collectorUrl = new UrlContext(StaticLookup.COLLECTOR_COLLECTOR_KEY, this.collectorRoots);
    } else {
      this.collectorUrl = new UrlContext(StaticLookup.COLLECTOR_COLLECTOR_KEY, collectorUrlProp.trim());
    }

    if( StringUtil.isEmpty(jsLibraryUrlProp)) {
      this.jsLibraryUrl = new UrlContext(StaticLookup.COLLECTOR_JSLIBRARY_KEY, this.collectorRoots);
    }else {
      this.jsLibraryUrl = new UrlContext(StaticLookup.COLLECTOR_JSLIBRARY_KEY, jsLibraryUrlProp.trim());
    }

    Map<String, UrlContext> map = new HashMap<>();

    map.put(StaticLookup.SECURITY_SERVICE_REG_MANAGER_KEY.key, this.regManagerUrl);
    map.put(StaticLookup.MESSAGE_CONTROLLER_NEXT_MESSAGE_KEY.key, this.nextMessageUrl);
    map.put(StaticLookup.MESSAGE_CONTROLLER_ACKNOWLEDGE_KEY.key, this.acknowledgeUrl);
    map.put(StaticLookup.DATA_RECEIVER_STORAGE_KEY.key, this.dataStorageUrl);
    map.put(StaticLookup.COLLECTOR_COLLECTOR_KEY.key, this.collectorUrl);
    map.put(StaticLookup.COLLECTOR_JSLIBRARY_KEY.key, this.jsLibraryUrl);

    // All six keys are distinct, for example "MessageController_exchange/nextMessage" and
    // "MessageController_exchange/acknowledge", so no put replaces another.
    this.contextMap = Collections.unmodifiableMap(map);
  }

  public String getRegManagerUrl() {
    return regManagerUrl.getUrl();
  }

  public String getDataStorageUrl() {
    return dataStorageUrl.getUrl();
  }

  public String getNextMessageUrl() {
    return nextMessageUrl.getUrl();
  }

  public String getAcknowledgeUrl() {
    return acknowledgeUrl.getUrl();
  }

  public String getCollectorUrl() {
    return collectorUrl.getUrl();
  }

  public String getJsLibraryUrl() {
    return jsLibraryUrl.getUrl();
  }

  public String getUrl(String serviceName, String version, String resourceName) {
    return getUrl(buildLookupKey(serviceName, version, resourceName), null);
  }

  public String getUrl(String serviceName, String version, String resourceName, String partition) {
    // Since SERVICE_WITH_PARTITION is empty, this branch always runs, and the result matches the
    // three-argument overload.
    if(!SERVICE_WITH_PARTITION.contains(serviceName)) {
      partition = null;
    }

    return getUrl(buildLookupKey(serviceName, version, resourceName), partition);
  }

  public String getUrl(String lookupKey, String partition) {
    // An unknown key returns null instead of throwing.
    UrlContext service = contextMap.get(lookupKey);
    if(service == null) {
      return null;
    }

    if(partition == null) {
      return service.getUrl();
    }

    // The partition is appended with no separator, so a URL ending "static/data.storage" and
    // partition "p1" give "static/data.storagep1".
    return service.getUrl() + partition;
  }

  public void setFailed(String serviceName, String version, String resourceName) {
    setFailed(contextMap.get(buildLookupKey(serviceName, version, resourceName)));
  }

  /**
   * A null context, such as one from an unknown key in the overload above, is ignored.
   */
  public void setFailed(UrlContext urlContext) {
    if(urlContext != null) {
      urlContext.setFailed();
    }
  }

  /**
   * The version argument is ignored, so ("SecurityService", null, "regmanager") and the same call
   * with any version both give "SecurityService_regmanager". A null name is appended as the text
   * "null".
   */
  public static String buildLookupKey(String serviceName, String version, String resourceName) {
    StringBuilder sb = new StringBuilder(64);
    sb.append(serviceName).append('_').append(resourceName);
    return sb.toString();
  }

  public UrlContext getRegManagerUrlContext() {
    return regManagerUrl;
  }

  public UrlContext getDataStorageUrlContext() {
    return dataStorageUrl;
  }

  public UrlContext getNextMessageUrlContext() {
    return nextMessageUrl;
  }

  public UrlContext getAcknowledgeUrlContext() {
    return acknowledgeUrl;
  }

  public UrlContext getCollectorUrlContext() {
    return collectorUrl;
  }

  public UrlContext getJsLibraryUrlContext() {
    return jsLibraryUrl;
  }

  public UrlContext getUrlContext(String serviceName, String version, String resourceName) {
    return contextMap.get(buildLookupKey(serviceName, version, resourceName));
  }

  /**
   * The class is an inner class so that updateURL can read the outer instance's connectionTTL; the
   * per-URL rotation state lives here.
   */
  public class UrlContext {

    final StaticLookup staticLookup;
    final String[] roots;
    final boolean isLoadBalanceEnabled;

    String url;
    int rootIndex = -1;
    long lastAccessTime;
    int refreshCount;
    long nextRefreshTime;
    long lastFailTime;
    int failedCount;
    boolean isFailed;

    public UrlContext(StaticLookup staticLookup, String[] roots) {
      this.staticLookup = staticLookup;
      this.roots = roots;
      // Rotation needs at least two roots. With one root, getUrl always returns the URL chosen at
      // construction.
      this.isLoadBalanceEnabled = this.roots != null && this.roots.length >= 2;

      if(this.roots == null || this.roots.length == 0) {
        this.url = null;
        // With no roots the URL stays null and the refresh time is set so the context never counts
        // as stale.
        this.nextRefreshTime = Long.MAX_VALUE;
      } else {
        updateURL(System.currentTimeMillis());
      }

      final String lookupKey = (this.staticLookup != null ? this.staticLookup.key : null);
      // The guard covers the empty-roots case, where rootIndex is still -1.
      final String root = ((this.roots != null && this.rootIndex >= 0 && this.roots.length > 0) ? this.roots[this.rootIndex] : null);
      EmaasStaticUrl.logger.log(Level.INFO, "Created URL for service [service="+ lookupKey + "][root=" + root + "][url=" + url + "][loadBalanced=" + isLoadBalanceEnabled + "]");
    }

    public UrlContext(StaticLookup staticLookup, String initialUrl) {

      this.staticLookup = staticLookup;
      this.roots = null;
      this.isLoadBalanceEnabled = false;
      this.url = initialUrl;
      // A fixed override URL never becomes stale, so isStale always returns false for it.
      this.nextRefreshTime = Long.MAX_VALUE;

      final String lookupKey = (this.staticLookup != null ? this.staticLookup.key : null);
      EmaasStaticUrl.logger.log(Level.INFO, "Created URL for service [service="+ lookupKey + "][url=" + url + "][loadBalanced=" + isLoadBalanceEnabled + "]");
    }

    public String getServiceName() {
      return staticLookup.serviceName;
    }

    public String getServiceVersion() {
      return staticLookup.version;
    }

    public String getResourceName() {
      return staticLookup.resourceName;
    }

    public boolean isStale() {
      return System.currentTimeMillis() > nextRefreshTime;
    }

    public String getUrl() {
      final long currentTime = System.currentTimeMillis();

      if(isLoadBalanceEnabled) {
        // A flagged failure forces a switch even before the refresh time. updateURL clears the
        // flag, so one setFailed causes only one switch.
        if(isFailed || currentTime > nextRefreshTime) {
          final boolean wasFailed = isFailed;
          updateURL(currentTime);
          if(wasFailed) {
            EmaasStaticUrl.logger.log(Level.INFO, "Switch URL on failure [service=" + staticLookup.key + "][root=" + roots[rootIndex] + "][new =" + url + "]");
          } else {
            EmaasStaticUrl.logger.log(Level.INFO, "Switch URL [service=" + staticLookup.key + "][root=" + roots[rootIndex] + "][new =" + url + "]");
          }
        }
      }

      lastAccessTime = currentTime;
      return url;
    }

    private void updateURL(long currentTime) {

      /* Select a new root */
      final int previousIndex = rootIndex;
      // Up to ten random draws try to land on an index other than the previous one. On the first
      // call rootIndex is -1, so the first draw always ends the loop.
      for (int i = 0, n = 10; i < n && previousIndex == rootIndex; i++) {
        rootIndex = TimeUtils.getRandomInt(roots.length);
      }

      url = roots[rootIndex] + staticLookup.staticPath;

      /* Calculate the next refresh time */
      final int ttl = roots.length > 1 ? connectionTTL.value : 0;
      if (ttl <= 0) {
        nextRefreshTime = Long.MAX_VALUE;
      } else {
        /* Refresh after TTL/2 plus a random part of TTL */
        nextRefreshTime = currentTime + (ttl / 2L + TimeUtils.getRandomInt(ttl)) * 1000L;
      }

      refreshCount++;
      isFailed = false;
    }

    public boolean isFailed() {
      return isFailed;
    }

    public void setFailed() {
      // The flag is set only when load balancing is on, so a single-root or override context never
      // switches, but its failure count and time are still recorded.
      isFailed = isLoadBalanceEnabled;
      failedCount++;
      lastFailTime = System.currentTimeMillis();
    }

    public long getFailedCount() {
      return failedCount;
    }

    public int getRefreshCount() {
      return refreshCount;
    }
  }
}
