/*
 * Provides a lawyer picker: a combo box of lawyers plus an optional add button, packed in one HBox
 * that callers place through getView. The constructor builds the controls and immediately starts a
 * background load of active lawyers into lawyerItems, the list the combo box displays. A selection
 * requested before that load ends is parked in pendingLawyerId and applied when the load succeeds.
 * An id missing from the list is fetched on its own and appended, so a lawyer outside the active
 * list can still be shown. After the add form saves a lawyer, the list is reloaded and the new
 * lawyer is selected through the same pending mechanism.
 */
package com.example.demo.utilities;

import com.example.demo.AddLawyerFormController;
import com.example.demo.dao.impl.LawyerDaoImpl;
import com.example.demo.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lawyer selector with an optional "add lawyer" button.
 *
 * <p>
 * The combo box is populated only with <strong>active</strong> lawyers. If the
 * currently assigned lawyer is inactive or not present in the list, it is
 * appended so callers can still read its value.</p>
 */
public class LawyerSelector {

    private static final Logger LOG = LoggerFactory.getLogger(LawyerSelector.class);

    private final HBox selectorBox;
    private final ComboBox<User> lawyerCombo;
    /**
     * Backing list of the combo box, so clearing or adding here changes the dropdown directly; a
     * null entry stands for the "no lawyer" choice.
     */
    private final ObservableList<User> lawyerItems = FXCollections.observableArrayList();
    private final Button addButton;

    /**
     * Single listener; setOnSelectionChanged replaces it, and the combo's action handler skips the
     * call while it is null.
     */
    private Consumer<User> selectionHandler;
    /**
     * Read by the cell renderers and by every list rebuild in loadLawyers, which decides whether a
     * leading null entry is added.
     */
    boolean includeEmptyOption = true;
    /**
     * Id to select once the current load succeeds; the last caller before the load ends wins, and
     * selectLawyer, a completed load and setSelectedLawyerId after loading all clear it.
     */
    private Integer pendingLawyerId = null;
    /**
     * False from the start of each loadLawyers call until that load either succeeds or fails; it
     * decides whether setSelectedLawyerId selects now or defers.
     */
    private boolean lawyersLoaded = false;
    /**
     * Counts selection requests so a background fetch started for an older request can tell that
     * it has been superseded.
     */
    private int selectionRequest = 0;

    public LawyerSelector() {
        this(true, true);
    }

    public LawyerSelector(boolean includeEmptyOption, boolean showAddButton) {
        this.includeEmptyOption = includeEmptyOption;

        selectorBox = new HBox(8);
        selectorBox.setAlignment(Pos.CENTER_RIGHT);

        lawyerCombo = new ComboBox<>();
        lawyerCombo.setItems(lawyerItems);
        lawyerCombo.getStyleClass().add("lawyer-selector-combo");
        lawyerCombo.setPrefWidth(280);
        lawyerCombo.setMaxWidth(Double.MAX_VALUE);
        lawyerCombo.setVisibleRowCount(10);
        lawyerCombo.setPromptText(includeEmptyOption ? "بدون محامي" : "اختر محامياً...");
        HBox.setHgrow(lawyerCombo, Priority.ALWAYS);

        configureCombo();

        addButton = new Button("➕");
        addButton.getStyleClass().add("lawyer-selector-add-btn");
        addButton.setTooltip(new Tooltip("إضافة محامي جديد"));
        addButton.setStyle("-fx-cursor: hand;");
        // Visibility and managed state are set together so a hidden button also takes no space in
        // the HBox layout.
        addButton.setVisible(showAddButton);
        addButton.setManaged(showAddButton);
        addButton.setOnAction(e -> openAddLawyerForm());

        selectorBox.getChildren().addAll(lawyerCombo, addButton);

        // The load is asynchronous, so a setSelectedLawyerId call made right after construction
        // usually finds lawyersLoaded false and goes to the pending path.
        loadLawyers();
    }

    private void configureCombo() {
        // Dropdown rows: a null item is the "no lawyer" entry and shows its label only when the
        // empty option is enabled; otherwise the row has no text.
        lawyerCombo.setCellFactory(listView -> new ListCell<>() {
            @Override
            protected void updateItem(User item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setText(null);
                    setGraphic(null);
                } else if (item == null) {
                    // "No lawyer" option
                    setText(LawyerSelector.this.includeEmptyOption ? "بدون محامي" : null);
                    setGraphic(null);
                } else {
                    setText(describeLawyer(item));
                    setGraphic(null);
                }
            }
        });

        // The closed combo shows a label even for a null value, choosing between the "no lawyer"
        // text and the "choose" prompt text according to includeEmptyOption.
        lawyerCombo.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(User item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setText(null);
                    setGraphic(null);
                } else if (item == null) {
                    setText(LawyerSelector.this.includeEmptyOption ? "بدون محامي" : "اختر محامياً...");
                    setGraphic(null);
                } else {
                    setText(describeLawyer(item));
                    setGraphic(null);
                }
            }
        });

        lawyerCombo.setConverter(new StringConverter<>() {
            @Override
            public String toString(User lawyer) {
                return lawyer == null ? "" : describeLawyer(lawyer);
            }

            @Override
            public User fromString(String value) {
                return null;
            }
        });

        // ComboBox fires its action whenever the value changes, including programmatic setValue
        // calls made by this class, so the handler also runs for restored selections and receives
        // null for "no lawyer".
        lawyerCombo.setOnAction(e -> {
            if (selectionHandler != null) {
                selectionHandler.accept(lawyerCombo.getValue());
            }
        });
    }

    /**
     * Builds the display label: the name, or a prefix plus "#" and the id when the name is null;
     * then " — " and the trimmed department if it is not blank; then an inactive marker. Example:
     * a lawyer with no name, id 7, department " Civil ", inactive gives the prefix, "#7 — Civil",
     * and the marker.
     */
    final String describeLawyer(User lawyer) {
        StringBuilder builder = new StringBuilder();
        builder.append(lawyer.getName() != null ? lawyer.getName() : "محامي #" + lawyer.getId());

        if (lawyer.getDepartment() != null && !lawyer.getDepartment().trim().isEmpty()) {
            builder.append(" — ").append(lawyer.getDepartment().trim());
        }
        if (!lawyer.isActive()) {
            builder.append(" (موقوف)");
        }
        return builder.toString();
    }

    private void loadLawyers() {
        // Mark as not loaded yet
        lawyersLoaded = false;

        // Checked DAO exceptions are wrapped so they reach the task's onError branch instead of
        // escaping the supplier.
        BackgroundTask.of(() -> {
            try {
                return LawyerDaoImpl.getInstance().getActiveLawyers();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        })
                .setName("تحميل المحامين النشطين")
                .onSuccess(result -> {
                    // A null result is treated as no active lawyers, so the list still gets
                    // rebuilt.
                    List<User> active = result == null ? new ArrayList<>() : result;
                    // The rebuild drops anything appended earlier, such as an inactive assigned
                    // lawyer; the reselection through pendingLawyerId is what brings it back.
                    lawyerItems.clear();
                    if (includeEmptyOption) {
                        lawyerItems.add(null);
                    }
                    lawyerItems.addAll(active);

                    // Mark as loaded
                    lawyersLoaded = true;

                    // If we had a pending lawyer ID, select it now
                    if (pendingLawyerId != null) {
                        // Clear pending ID before calling selectLawyerById
                        Integer pendingId = pendingLawyerId;
                        // The id is cleared before use so it is applied once and a later load does
                        // not reselect it.
                        pendingLawyerId = null;
                        selectLawyerById(pendingId);
                    }
                })
                .onError(error -> {
                    // On failure the list is reduced to just the optional empty entry and the load
                    // is still marked finished, so later setSelectedLawyerId calls go straight to
                    // selectLawyerById; a pending id is applied once through selectLawyerById.
                    LOG.error("Failed to load lawyers for selector", error);
                    lawyerItems.clear();
                    if (includeEmptyOption) {
                        lawyerItems.add(null);
                    }
                    lawyersLoaded = true;
                    if (pendingLawyerId != null) {
                        Integer pendingId = pendingLawyerId;
                        pendingLawyerId = null;
                        selectLawyerById(pendingId);
                    }
                })
                .run();
    }

    private void selectLawyerById(Integer lawyerId) {
        final int request = ++selectionRequest;
        // Null, zero and negative ids all mean "no lawyer" and clear the selection without any
        // database call.
        if (lawyerId == null || lawyerId <= 0) {
            lawyerCombo.setValue(null);
            return;
        }

        // 1. Search in the loaded list by ID
        for (User lawyer : lawyerItems) {
            // Matching is by id so an entry loaded separately still matches the list's own
            // instance.
            if (lawyer != null && lawyer.getId() == lawyerId) {
                lawyerCombo.setValue(lawyer);
                return;
            }
        }

        // 2. Not found in the list: load from DB (may be inactive) in background
        final User previous = lawyerCombo.getValue();
        BackgroundTask.of(() -> {
            try {
                return LawyerDaoImpl.getInstance().getLawyerById(lawyerId);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        })
                .setName("تحميل المحامي المسند")
                .onSuccess(assigned -> {
                    if (request != selectionRequest || lawyerCombo.getValue() != previous) {
                        return;
                    }
                    if (assigned != null) {
                        // Append assigned lawyer (even if inactive) so the UI can represent
                        // existing assignment
                        lawyerItems.add(assigned);
                        lawyerCombo.setValue(assigned);
                    } else {
                        // The DAO returned no lawyer for this id, so the selection is cleared
                        // instead of left on an old value.
                        lawyerCombo.setValue(null);
                    }
                })
                .onError(error -> {
                    LOG.error("Failed to load assigned lawyer {}", lawyerId, error);
                    if (request != selectionRequest || lawyerCombo.getValue() != previous) {
                        return;
                    }
                    lawyerCombo.setValue(null);
                })
                .run();
    }

    private void openAddLawyerForm() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-lawyer-form.fxml"));
            // Everything from loading the FXML to showing the window sits in one try block, so any
            // failure ends in the error dialog rather than a half-opened window.
            Parent root = loader.load();
            AddLawyerFormController controller = loader.getController();

            Scene scene = new Scene(root, 720, 600);
            scene.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            ThemeManager.applyThemeToScene(scene);

            Stage stage = new Stage();
            stage.setTitle("➕ إضافة محامي جديد");
            stage.setScene(scene);
            // Application-wide modality plus showAndWait below blocks this method until the form
            // closes, so isSaved is read only after the user has finished.
            stage.initModality(Modality.APPLICATION_MODAL);

            // Set parent as owner if available
            if (selectorBox.getScene() != null && selectorBox.getScene().getWindow() != null) {
                stage.initOwner(selectorBox.getScene().getWindow());
            }

            stage.setResizable(true);
            stage.setMinWidth(720);
            stage.setMinHeight(600);

            stage.showAndWait();

            if (controller.isSaved()) {
                User savedLawyer = controller.getSavedLawyer();
                if (savedLawyer != null) {
                    // Store pending ID to select after reload
                    pendingLawyerId = savedLawyer.getId();
                }
                // Reload and let loadLawyers handle selection
                loadLawyers();
            }

        } catch (Exception e) {
            LOG.error("Error opening lawyer form from selector", e);
            showErrorDialog("خطأ", "فشل في فتح نموذج المحامي: " + e.getMessage());
        }
    }

    private void showErrorDialog(String title, String message) {
        // Deferred with runLater, so the alert is shown by a later pass of the FX event queue
        // instead of inside the current handler.
        javafx.application.Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            ThemeManager.applyThemeToScene(alert.getDialogPane().getScene());
            alert.showAndWait();
        });
    }

    public Node getView() {
        return selectorBox;
    }

    public User getSelectedLawyer() {
        return lawyerCombo.getValue();
    }

    /**
     * Returns null both when nothing is selected and when the empty entry is selected.
     */
    public Integer getSelectedLawyerId() {
        User selected = lawyerCombo.getValue();
        return selected != null ? selected.getId() : null;
    }

    /**
     * Safely set selected lawyer by id. If lawyers are not yet loaded, stores as a
     * pending ID. If the currently assigned lawyer is not in the active list, it
     * will be fetched from DB (works for inactive lawyers too).
     */
    public void setSelectedLawyerId(Integer lawyerId) {
        // If lawyers not loaded yet, store as pending
        if (!lawyersLoaded) {
            // Overwrites any earlier pending id, so only the most recent request survives until
            // the load ends.
            pendingLawyerId = lawyerId;
            // Clear selection while waiting for loads to complete
            if (lawyerId == null) {
                lawyerCombo.setValue(null);
            }
            if (lawyerId != null) {
                // Match by ID rather than by object equality
                for (User lawyer : lawyerItems) {
                    if (lawyer != null && lawyer.getId() == lawyerId) {
                        lawyerCombo.setValue(lawyer);
                        pendingLawyerId = null; // clear pending since we handled it
                        return;
                    }
                }
            }
            return;
        }

        // Clear any pending ID since we are overriding it
        pendingLawyerId = null;

        // Lawyers are loaded, try to select directly
        selectLawyerById(lawyerId);
    }

    /**
     * Legacy convenience: accept int (may be <=0) but still safe.
     */
    @Deprecated
    public void setSelectedLawyerIdLegacy(int lawyerId) {
        // The int is boxed, so 0 or a negative id ends up clearing the selection, either
        // immediately or when the pending id is applied after loading.
        setSelectedLawyerId(lawyerId);
    }

    public void selectLawyer(User lawyer) {
        if (lawyer == null) {
            setSelectedLawyerId(null);
            return;
        }
        boolean exists = false;
        // Presence is checked by id, but the passed object itself becomes the value even when the
        // list holds another instance with the same id.
        for (User l : lawyerItems) {
            if (l != null && l.getId() == lawyer.getId()) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            lawyerItems.add(lawyer);
        }
        // Clearing the pending id keeps a load still in flight from replacing this explicit choice
        // when it finishes.
        pendingLawyerId = null;
        selectionRequest++;
        lawyerCombo.setValue(lawyer);
    }

    public void setDisabled(boolean disabled) {
        lawyerCombo.setDisable(disabled);
        addButton.setDisable(disabled);
    }

    public void reload() {
        // store current selection id to try restore after reload
        User current = lawyerCombo.getValue();
        // The current lawyer's id becomes the pending id, so the selection is restored once the
        // list has been rebuilt.
        pendingLawyerId = current != null ? current.getId() : null;

        if (current == null && pendingLawyerId == null) {
            // nothing to restore
        }
        loadLawyers();
    }

    public void setOnSelectionChanged(Consumer<User> handler) {
        this.selectionHandler = handler;
    }

    public ComboBox<User> getComboBox() {
        // Direct access to the combo; values set through it skip the pending-id and fetch-by-id
        // logic.
        return lawyerCombo;
    }
}
