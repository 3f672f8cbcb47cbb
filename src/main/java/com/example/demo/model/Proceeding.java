/*
 * A task template (task_templates table): a task suggested for a litigation stage. reference is
 * the task type (task_type), category the task category, order the sort position and timestamp
 * the creation time in epoch milliseconds.
 */
package com.example.demo.model;

public class Proceeding {
    private int id;
    private LitigationStage type;
    private String title;
    private String reference;
    private String category;
    private String priority;
    private String description;
    private boolean active;
    private int order;
    private long timestamp;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public LitigationStage getType() { return type; }
    public void setType(LitigationStage type) { this.type = type; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getReference() { return reference; }
    public void setReference(String reference) { this.reference = reference; }

    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }

    public String getPriority() { return priority; }
    public void setPriority(String priority) { this.priority = priority; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }

    public int getOrder() { return order; }
    public void setOrder(int order) { this.order = order; }

    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
}
