/*
 * An observable list backed by a CopyOnWriteArrayList, so it can be iterated while it is modified;
 * setting the current task also notifies observers.
 */
package com.alvilia.imogen.builder.job;

import com.alvilia.util.ObservableList;

import java.util.concurrent.CopyOnWriteArrayList;

public final class JobQueue extends ObservableList
{
     private BuildTask currentJob;

     public JobQueue()
     {
          super(new CopyOnWriteArrayList());
          currentJob = null;
     }
     
     public BuildTask getCurrentJob()
     {
          return currentJob;
     }
     
     public void setCurrentJob(BuildTask task)
     {
          currentJob = task;
          notifyChanged();
     }
}
