/*
 * Single-thread processor for notification jobs, each queued with a delay of
 * DEFAULT_TIME_TO_WAIT_BEFORE_SEND. When the queueIn call returns a job and both jobs are
 * RendererSendNotificationJob, the new job merges the old one. It starts itself on construction
 * and uses DefaultExceptionHandler.
 */
package jetbrains.charisma.persistence.user;

import jetbrains.charisma.persistent.CharismaJob;
import jetbrains.charisma.persistent.DefaultExceptionHandler;
import jetbrains.exodus.core.execution.Job;

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;

public class NotificationJobProcessor extends BeanContainerAwareSingleThreadDelegatingJobProcessor {

    /**
     * One minute in milliseconds. It is static and settable, so a change applies to all later
     * queueIn calls.
     */
    private static long DEFAULT_TIME_TO_WAIT_BEFORE_SEND = 1000 * 60;
	
    private NotificationJobProcessor() {
        super("NotificationJobProcessor");
        setExceptionHandler(new DefaultExceptionHandler());
        start();
    }
    
    public void queueIn(CharismaJob job){
    	// Holding the lock on this processor makes the enqueue and merge one step with respect to
    	// other queueIn calls.
    	synchronized(this){
	    	Job j = queueIn(job, DEFAULT_TIME_TO_WAIT_BEFORE_SEND);
	    	
	    	// The merge happens only when both the returned job and the new job are renderer jobs.
	    	if(j!=null && j instanceof RendererSendNotificationJob && job instanceof RendererSendNotificationJob){
	    		RendererSendNotificationJob newJob = (RendererSendNotificationJob)  job;
	    		RendererSendNotificationJob oldJob = (RendererSendNotificationJob) j;
	    		newJob.merge(oldJob);
	    	}
    	}
    }
    
    public static void setTimeToWaitBeforeSend(long time){
    	DEFAULT_TIME_TO_WAIT_BEFORE_SEND = time;
    }
    
    public static long getTimeToWaitBeforeSend(){
    	return DEFAULT_TIME_TO_WAIT_BEFORE_SEND;
    }
}
