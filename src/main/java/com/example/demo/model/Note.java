/*
 * A task category (task_categories table): name in title, a description and when it was added.
 */
package com.example.demo.model;

import java.time.LocalDateTime;

public class Note {
    private int id;
    private String title;
    private String description;
    private LocalDateTime createdDate;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public void setCreatedDate(LocalDateTime createdDate) { this.createdDate = createdDate; }
}
