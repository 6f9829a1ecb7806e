// Stand-in for the Kingdee Cosmic platform: the kind of a job.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ
}
