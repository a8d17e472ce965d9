/*
 * Holds the process-wide Parameters and resource accessor behind one instance, which
 * createInstance replaces; getInstance, str and parameters see null until it has run.
 */
package SyncClient;

import Common.CmnUtil;

import SyncClient.Interfaces.IResourceAccessor;

public final class MnGlobals {

    
    private static MnGlobals _instance = null;

    public synchronized static MnGlobals createInstance(IResourceAccessor resourceAccessor) {

        _instance = new MnGlobals(resourceAccessor);

        return _instance;
    }

    public static synchronized MnGlobals getInstance() {
        return _instance;
    }

    public Parameters Pars;

    public IResourceAccessor RM;

    public MnGlobals(IResourceAccessor resourceAccessor) {
        
        RM = resourceAccessor;
        Pars= new Parameters();
    }

    /**
     * Looks up a resource string by id and passes it through CmnUtil.convertNewLinesFromSQL.
     */
    public static String str(String id) {
        return CmnUtil.convertNewLinesFromSQL(_instance.RM.get(id));
    }
    
    public static Parameters parameters() {
        return _instance.Pars;
    }
    
    
    
}
