/*
 * Works out the deployment ids for an invocation and sends the deployment description to the
 * collector when discovery is still required. doDiscovery picks a deployment type, either from the
 * explicit type or from the file-name suffix, falling back to UNKNOWN. It then reuses or creates a
 * DeploymentInfo through the shared id caches keyed by name, type and extra info. It maps the
 * version and identity keys through the key map manager and stores the results on the
 * InvocationInfo, so that later calls can return early.
 */
package oracle.apmaas.agent.runtime.helper;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.agentToEngine.discovery.DeploymentInfo;
import oracle.apmaas.common.agentToEngine.discovery.DeploymentTypeEnum;

/*
 * Static class with methods to assist in deployment discovery.
 */
public class DeploymentHelper
{
    protected static final Logger s_logger = Trace.getLogger(Trace.FunctionalArea.DISCOVERY);

    /**
     * Upper bound on entries in the deployment id caches; once it is reached, new deployments are
     * still described but no longer cached.
     */
    public static final int DEPLOYMENT_IDENTITIES_CACHE_SIZE = 1000;

    /**
     * Resolves the deployment ids for the given invocation, sending deployment discovery info if required
     */
    public static void doDiscovery(InvocationInfo info)
    {
        // Quick return try to get answer from InvocationInfo
        if (info.deploymentId != null && info.deploymentIdKey != null)
        {
            // Not first time through - check if still need discovery
            if (!SingletonManager.getKeyMapManager().peekDiscoveryRequired((ObjectId) info.deploymentId))
                return;
        }

        if(s_logger.isLoggable(Level.FINE))
            s_logger.fine("discoverDeployment called with info: "+info);
             
        SingletonManager.PerInstanceCache pic = SingletonManager.getInstanceCache();

        // Set to DB only for a file named "DB"; read only by the file-name branch and the UNKNOWN
        // log message.
        String deploymentSuffix = null;
        DeploymentTypeEnum type = null;
        // A deployment file named "DB" is treated as the DB type
        if (info.deploymentFileName.equals("DB"))
        {
            deploymentSuffix = DeploymentTypeEnum.DB.name();
        }

        // An explicit type wins over the file name, so a "DB" file with a type given takes that
        // type instead; an unrecognised type leaves type null.
        if(info.deploymentType != null){
            try {
                type = DeploymentTypeEnum.valueOf(info.deploymentType.toUpperCase());
            }
            catch(Exception e){
                s_logger.log(Level.FINE,"Could not understand type of deployment:" + info.deploymentType);
            }                
        }
        else {
            //try to guess the type from the file name
            try {
                //The default is war
                if (null == deploymentSuffix) deploymentSuffix= DeploymentTypeEnum.WAR.name();
                // Plus one turns "not found" (-1) into 0, so a name without a dot keeps the WAR or
                // DB default.
                int suffixStart = info.deploymentFileName.lastIndexOf(".") + 1;
                if (suffixStart > 0)
                    deploymentSuffix =   info.deploymentFileName.substring(info.deploymentFileName.lastIndexOf(".") + 1).toUpperCase();
                // For "MyEar.ear-Enclave" the suffix is "EAR-ENCLAVE"; cutting at the dash (index
                // 3) gives "EAR" before valueOf.
                int dashIx = deploymentSuffix.indexOf('-');
                if (dashIx > 0){
                    // Handle any annotations appended to the resource file, e.g. MyEar.ear-Enclave 
                    deploymentSuffix = deploymentSuffix.substring(0, dashIx);
                }
                // A suffix that names no enum constant throws here and is caught, leaving type
                // null.
                type = DeploymentTypeEnum.valueOf(deploymentSuffix);
                if(s_logger.isLoggable(Level.FINE))
                    s_logger.log(Level.FINE,"Found deployment type from filename:" + type);
            }
            catch(Exception e){
                s_logger.log(Level.FINE,"Could not understand type of deployment from file name suffix:" + info.deploymentFileName);
            }  
        }

        if (type == null)
        {
            type = DeploymentTypeEnum.UNKNOWN;
            if (s_logger.isLoggable(Level.FINE)) {
                s_logger.log(Level.FINE,"Could not understand the deployment type with deploymentSuffix: "+deploymentSuffix+" rawType: "+info.deploymentType+" for operation name: "+info.operationName+ " proceeding");
            }
        }

        DeploymentInfo deploymentInfo;
        // Any null additional info counts as empty, so the same name and type always give the same
        // key.
        String cacheKey = info.deploymentName + type.toString() + (info.additionalDeploymentInfo != null ? info.additionalDeploymentInfo : "");
        Map<String, ObjectId> deploymentVerKeyMap = SingletonManager.getDeploymentVerKeyCache();
        // Reusing the cached ids keeps a deployment's identity and version keys stable across
        // calls rather than creating new ones.
        if (deploymentVerKeyMap.containsKey(cacheKey))
        {
            ObjectId cachedVerKey = deploymentVerKeyMap.get(cacheKey);
            ObjectId cachedId = SingletonManager.getDeploymentIdCache().get(cacheKey);
            deploymentInfo = new DeploymentInfo(pic.asIdKey, pic.asVersionKey, info.deploymentName, type, info.additionalDeploymentInfo, cachedId, cachedVerKey);
        }
        else
        {
            deploymentInfo = new DeploymentInfo(pic.asIdKey, pic.asVersionKey, info.deploymentName, type, info.additionalDeploymentInfo);
            if (deploymentVerKeyMap.size() < DEPLOYMENT_IDENTITIES_CACHE_SIZE)
            {
                SingletonManager.getDeploymentIdCache().put(cacheKey, deploymentInfo.getIdentityKey());
                deploymentVerKeyMap.put(cacheKey, deploymentInfo.getVersionKey());
            }

        }
        // The version key decides whether discovery is due; the identity key is only stored on the
        // invocation.
        ObjectId deploymentId = SingletonManager.getKeyMapManager().getMappedKey(deploymentInfo.getVersionKey());
        ObjectId deploymentIdKey = SingletonManager.getKeyMapManager().getMappedKey(deploymentInfo.getIdentityKey());
        // The check also resets the flag, so the same deployment is sent only once until the key
        // map manager requires it again.
        if (SingletonManager.getKeyMapManager().getAndResetDiscoveryRequired(deploymentId))
        {
            s_logger.log(Level.INFO, "Sending DeploymentInfo discovery for " + info.toString());
            SingletonManager.getSender().add(deploymentInfo);
        }
        // Storing both ids allows the early return at the top of doDiscovery, which only peeks at
        // the flag without resetting it.
        info.deploymentId = deploymentId;
        info.deploymentIdKey = deploymentIdKey;
    }

}
