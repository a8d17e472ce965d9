package SyncClient.Common;

import com.velbetra.agent.DataItem.DataTable;

import java.lang.reflect.Method;

/**
 * Calls the static method named by the attribute value, passing the query result table.
 */
public class QueryAttributePostProcessTable extends QueryAttribute{
    private String value;

    public QueryAttributePostProcessTable(String value){
        this.value = value;
    }

    @Override
    public void process(DataTable tableResult){
        try {
            // value is "<class name>.<static method name>"
            String[] parts= value.split("\\.");
            String className="";
            String methodName = parts[parts.length - 1];

            for (int i=0; i < parts.length -1; i++){
                if(i>0)
                    className+=".";
                className+=parts[i];
            }

            Class<?> ownerClass = Class.forName(className);
            // The method must be declared on that class, be static and take one DataTable; any
            // exception, including from the method itself, is rethrown as an unchecked exception.
            Method method = ownerClass.getDeclaredMethod(methodName, DataTable.class);
            method.invoke(null, tableResult);

        } catch (Exception e){
            throw new RuntimeException("Post-process method '" + value + "' failed", e);
        }
    }
}
