// Stand-in for the Kingdee Cosmic platform: the current user, organisation and language of a thread (user 1 and organisation 1 unless set).
package kd.bos.context;

public class RequestContext {
    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>() {
        @Override
        protected RequestContext initialValue() {
            return new RequestContext("1", 1L);
        }
    };
    private final String userId;
    private final long orgId;

    public RequestContext(String userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    /** The host sets who is working on this thread. */
    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public long getOrgId() {
        return orgId;
    }
}
