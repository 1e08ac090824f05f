/*
 * Pairs a task status with its task type so both travel together, set once in the constructor with
 * no setters.
 */
package org.apache.hadoop.mapred;

import org.apache.hadoop.mapreduce.TaskType;

public class TaskStatusAndType {
  private TaskStatus taskStatus;
  private TaskType taskType;

  /**
   * Neither argument is checked, so a null status or type is stored and later returned as given.
   */
  public TaskStatusAndType(TaskStatus taskStatus, TaskType taskType) {
    this.taskStatus = taskStatus;
    this.taskType = taskType;
  }

  public TaskStatus getTaskStatus() {
    return taskStatus;
  }

  public TaskType getTaskType() {
    return taskType;
  }
}
