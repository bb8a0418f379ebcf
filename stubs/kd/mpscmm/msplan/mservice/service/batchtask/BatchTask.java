// Stand-in for the maker's planning module (msplan batch task service): runs the registered
// event class once per added event, one after another in this process.
package kd.mpscmm.msplan.mservice.service.batchtask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A batch of events handled by one business class. The class must have a public no-argument
 * constructor and implement {@code Consumer<Map<String, Object>>}; each event gets a new instance.
 * {@link #startTask()} blocks until every event ran and throws the first failure, or a timeout
 * when the events together took longer than the time-out.
 */
public class BatchTask {

    private final String name;
    private String queueName;
    private long timeOut;
    private Class<?> bizClass;
    private final List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
    private volatile boolean terminated;

    private BatchTask(String name) {
        this.name = name;
    }

    public static BatchTask create(String name) {
        return new BatchTask(name);
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public void setTimeOut(long timeOut) {
        this.timeOut = timeOut;
    }

    public void registBizClass(Class<?> bizClass) {
        this.bizClass = bizClass;
    }

    public void addEvent(Map<String, Object> event) {
        events.add(new HashMap<String, Object>(event));
    }

    @SuppressWarnings("unchecked")
    public void startTask() throws Exception {
        if (bizClass == null) {
            throw new IllegalStateException("batch task " + name + " has no business class");
        }
        long start = System.currentTimeMillis();
        for (Map<String, Object> event : events) {
            if (terminated) {
                throw new IllegalStateException("batch task " + name + " was terminated");
            }
            if (timeOut > 0 && System.currentTimeMillis() - start > timeOut) {
                throw new IllegalStateException("batch task " + name + " timed out after " + timeOut + " ms");
            }
            ((Consumer<Map<String, Object>>) bizClass.newInstance()).accept(event);
        }
    }

    public void terminate() {
        terminated = true;
        events.clear();
    }
}
