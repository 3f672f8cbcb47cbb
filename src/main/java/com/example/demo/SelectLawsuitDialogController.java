/*
 * Runs a picker dialog that lists all lawsuits, narrows them as the user types, and hands back the
 * chosen one. initialize builds the columns, fills the master list from the DAO, then filters it
 * into the table. Every later search keystroke or setExcludedId call re-filters that in-memory
 * master list without querying again. Select or Cancel stores the outcome in selectedLawsuit and
 * closes the window, and the caller reads it afterwards through getSelectedLawsuit.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.Lawsuit;

import java.net.URL;
import java.sql.SQLException;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

public class SelectLawsuitDialogController implements Initializable {

    @FXML private TextField searchField;
    @FXML private TableView<Lawsuit> lawsuitsTable;
    @FXML private TableColumn<Lawsuit, String> caseNumberCol;
    @FXML private TableColumn<Lawsuit, Integer> caseYearCol;
    @FXML private TableColumn<Lawsuit, String> courtCol;
    @FXML private TableColumn<Lawsuit, String> clientCol;
    @FXML private Button selectBtn;
    @FXML private Button cancelBtn;

    private DataAccess lawsuitDao;
    private ObservableList<Lawsuit> lawsuits;
    private Lawsuit selectedLawsuit;
    /**
     * An id whose row is hidden from the table; -1 keeps every row unless some lawsuit has id -1.
     */
    private int excludedId = -1;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        lawsuitDao = new DatabaseFacade();
        lawsuits = FXCollections.observableArrayList();

        // Columns must be wired before loadData fills the table, and loadData already runs one
        // filter pass with the empty search text.
        initColumns();
        loadData();
        addSearchListener();

        // Initial State
        selectBtn.setDisable(true);
        // Keeps Select usable only while a row is selected, so handleSelect normally reads a
        // non-null item.
        lawsuitsTable.getSelectionModel().selectedItemProperty().addListener((obs, old, val) -> {
            selectBtn.setDisable(val == null);
        });
    }

    /**
     * Because initialize has already loaded the data, this only re-filters the stored list to drop
     * the row with this id.
     */
    public void setExcludedId(int id) {
        this.excludedId = id;
        applyFilter();
    }

    private void initColumns() {
        caseNumberCol.setCellValueFactory(new PropertyValueFactory<>("caseNumber"));
        caseYearCol.setCellValueFactory(new PropertyValueFactory<>("caseYear"));
        courtCol.setCellValueFactory(new PropertyValueFactory<>("courtName"));

        // Handle Client Object
        clientCol.setCellValueFactory(cellData -> {
            Lawsuit law = cellData.getValue();
            if (law != null && law.getClient() != null) {
                return new SimpleStringProperty(law.getClient().getName());
            }
            return new SimpleStringProperty("");
        });
    }

    private void loadData() {
        try {
            List<Lawsuit> data = lawsuitDao.getAllLawsuits();
            lawsuits.setAll(data);
            applyFilter();
        } catch (SQLException e) {
            // On a database error the master list stays empty and the table shows an error message.
            e.printStackTrace();
            lawsuitsTable.setPlaceholder(new Label("تعذر تحميل القضايا: " + e.getMessage()));
        }
    }

    private void addSearchListener() {
        searchField.textProperty().addListener((obs, old, val) -> applyFilter());
    }

    private void applyFilter() {
        // The search text is lowercased and trimmed, so "  ABC " is matched as "abc" against each
        // lowercased field.
        String filter = searchField.getText() == null ? "" : searchField.getText().toLowerCase().trim();

        List<Lawsuit> filtered = lawsuits.stream()
                .filter(l -> l.getId() != excludedId)
                .filter(l -> {
                    if (filter.isEmpty()) return true;
                    boolean matchCase = l.getCaseNumber() != null && l.getCaseNumber().toLowerCase().contains(filter);
                    // The year is matched as plain digits, so typing "23" matches a year of 2023.
                    boolean matchYear = l.getCaseYear() != null && String.valueOf(l.getCaseYear()).contains(filter);
                    boolean matchCourt = l.getCourtName() != null && l.getCourtName().toLowerCase().contains(filter);
                    boolean matchClient = l.getClient() != null && l.getClient().getName() != null && l.getClient().getName().toLowerCase().contains(filter);
                    return matchCase || matchYear || matchCourt || matchClient;
                })
                .collect(Collectors.toList());

        // Each pass gives the table a fresh list, while the master list in lawsuits is never
        // changed by filtering.
        lawsuitsTable.setItems(FXCollections.observableArrayList(filtered));
    }

    @FXML
    private void handleSelect(ActionEvent event) {
        selectedLawsuit = lawsuitsTable.getSelectionModel().getSelectedItem();
        closeDialog();
    }

    @FXML
    private void handleCancel(ActionEvent event) {
        // Cancelling clears any earlier choice so the caller sees null.
        selectedLawsuit = null;
        closeDialog();
    }

    private void closeDialog() {
        ((Stage) cancelBtn.getScene().getWindow()).close();
    }

    /**
     * Returns null after Cancel, and the chosen lawsuit after Select.
     */
    public Lawsuit getSelectedLawsuit() {
        return selectedLawsuit;
    }
}
