/*
 * Base for runnable tasks that record whether they succeeded and hand themselves to one listener.
 * Subclasses set m_isSuccess and call notifyListener at the end of run.
 */
package com.garvovia.mikogo;

public abstract class BaseTask implements Runnable
{
	protected TaskCompletedListener m_listener;
	protected boolean m_isSuccess;
    public boolean IsSuccess()
    {
    	return m_isSuccess;
    }
      
    public BaseTask(TaskCompletedListener listener)
    {
    	m_listener = listener;
    }
    
    protected void notifyListener()
    {
    	m_listener.taskCompleted(this);
    }
    
    abstract public void run();
}
