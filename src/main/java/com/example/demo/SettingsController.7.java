/*
 * Drives the license section and the information dialogs of a settings window. License status
 * comes from CloudFacade.collectLicenseStatus wrapped in a BackgroundTask. The success or error
 * result is written into a badge label and a remaining-time label, and the badge's style classes
 * are swapped to match. The license management window opens as a modal stage, and the status is
 * fetched again once it closes. The purchase handlers open fixed links, and the system info
 * handler builds a plain-text report of runtime, OS and app folders and shows it in a read-only
 * dialog.
 */
package com.example.demo;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.NodeOrientation;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.example.demo.licensing.cloud.CloudFacade;
import com.example.demo.utilities.BackgroundTask;

public class SettingsController {
	private static final Logger logger = LoggerFactory.getLogger(SettingsController.class);
	/**
	 * Serves as the anchor for other windows: its scene's window becomes the owner of the license
	 * stage, and its scene decides whether the info dialog gets themed.
	 */
	@FXML private Button saveButton;

	@FXML private Label settingsLicenseStatusBadge;
	@FXML private Label settingsLicenseRemainingLabel;

	/**
	 * Shows a provisional warn-level "checking" badge first, so the old status does not stay
	 * visible while the lookup is pending.
	 */
	private void startLicenseCheck() {
		setStatusBadge("جاري فحص الترخيص...", "license-badge-warn");
		checkLicenseStatus();
	}

	private void checkLicenseStatus() {
		// The success result goes to showLicenseStatus. Any error gives an error badge plus a hint
		// to reopen the window, since nothing here retries on its own.
		BackgroundTask.of(() -> CloudFacade.collectLicenseStatus())
			.setName("فحص الترخيص")
			.onSuccess(this::showLicenseStatus)
			.onError(e -> {
				// Only the exception message is logged, not the stack trace.
				logger.error("Error collecting license status: " + e.getMessage());
				setStatusBadge("تعذر فحص الترخيص", "license-badge-error");
				// Guarded because this FXML-injected label may not be present in the loaded
				// layout.
				if (settingsLicenseRemainingLabel != null) {
					settingsLicenseRemainingLabel.setText("يرجى إعادة فتح النافذة للمحاولة مرة أخرى");
				}
			})
			.run();
	}

	/**
	 * A null status means no license, shown as a warn badge with a prompt to activate from the
	 * management entry.
	 */
	private void showLicenseStatus(CloudFacade.LicenseStatus status) {
		if (status != null) {
			String text = status.getStatusText();
			String cssClass;
			// Level "ok" maps to the ok class and "warn" to the warn class. Any other string falls
			// to the error class, so an unexpected level still shows as an error.
			switch(status.getLevel()) {
				case "ok": cssClass = "license-badge-ok"; break;
				case "warn": cssClass = "license-badge-warn"; break;
				default: cssClass = "license-badge-error";
			}
			setStatusBadge(text, cssClass);
			settingsLicenseRemainingLabel.setText(status.getRemainingText());
		} else {
			setStatusBadge("غير مفعّل", "license-badge-warn");
			settingsLicenseRemainingLabel.setText("فعّل بحساب Google من «تفعيل / إدارة الترخيص»");
		}
	}

	/**
	 * Does nothing if the badge was not injected, which is why callers can call it
	 * unconditionally.
	 */
	private void setStatusBadge(String text, String cssClass) {
		if (settingsLicenseStatusBadge == null) return;
		settingsLicenseStatusBadge.setText(text);
		// Removes every class starting with "license-badge", including the base class itself. It
		// then re-adds the base plus one variant, so exactly one variant stays. For example, going
		// from warn to ok leaves license-badge and license-badge-ok.
		settingsLicenseStatusBadge.getStyleClass().removeIf(style -> style.startsWith("license-badge"));
		settingsLicenseStatusBadge.getStyleClass().addAll("license-badge", cssClass);
	}

	/**
	 * Unlike startLicenseCheck, this does not reset the badge, so the previous text stays until
	 * the new result arrives.
	 */
	private void reloadLicenseStatus() {
		checkLicenseStatus();
	}

	@FXML
	private void handleOpenLicenseManagement() {
		try {
			// A missing or malformed FXML raises IOException, which the catch below logs and
			// reports in an error alert.
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/licensing/license-renewal.fxml"));
			Parent root = loader.load();

			Stage stage = new Stage();
			stage.setTitle("إدارة الترخيص - AlMohamy");
			stage.setResizable(true);
			// The window starts at 580x720 and can be resized, but not below 520x680.
			stage.setMinWidth(520);
			stage.setMinHeight(680);
			stage.setWidth(580);
			stage.setHeight(720);

			Scene scene = new Scene(root);
			// Right-to-left orientation and the shared theme are applied before the scene is
			// attached.
			scene.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
			com.example.demo.utilities.ThemeManager.applyThemeToScene(scene);

			stage.setScene(scene);
			// Modality and owner must be set before the stage is shown. The owner comes from
			// saveButton, so that button must already be in a displayed scene.
			stage.initModality(Modality.APPLICATION_MODAL);
			stage.initOwner(saveButton.getScene().getWindow());
			stage.centerOnScreen();
			// Blocks until the management window closes, and only then reloads the status, so any
			// change made there shows up in the badge.
			stage.showAndWait();

			reloadLicenseStatus();
		} catch (IOException e) {
			logger.error("Error opening license management: " + e.getMessage());
			showAlert(Alert.AlertType.ERROR, "خطأ", "فشل في فتح نافذة إدارة الترخيص: " + e.getMessage());
		}
	}

	@FXML
	private void handleWhatsAppPurchase() {
		openUrl("https://chat.example/0000000000");
	}

	@FXML
	private void handleWebsitePurchase() {
		openUrl("https://shop.example/");
	}

	/**
	 * Uses the Desktop browse API when it is available. Otherwise it falls back to "cmd /c start".
	 * Any failure, including a malformed URI, is logged and the link is shown in an error alert.
	 */
	private void openUrl(String url) {
		try {
			if (Desktop.isDesktopSupported()) {
				Desktop.getDesktop().browse(new URI(url));
			} else {
				Runtime.getRuntime().exec(new String[]{"cmd", "/c", "start", url});
			}
		} catch (Exception e) {
			logger.error("Error opening URL: " + e.getMessage());
			showAlert(Alert.AlertType.ERROR, "خطأ", "فشل في فتح الرابط: " + url);
		}
	}

	@FXML
	private void handleShowSystemInfo() {
		// ✅ جمع معلومات النظام وJava
		String javaVersion = System.getProperty("java.version", "غير معروف");
		// Each property has a readable fallback, so a missing property shows in the report instead
		// of null.
		String javaHome = System.getProperty("java.home", "غير معروف");
		String javaVendor = System.getProperty("java.vendor", "غير معروف");
		String javaFxVersion = System.getProperty("javafx.version", "غير معروف");
		String osName = System.getProperty("os.name", "غير معروف");
		String osArch = System.getProperty("os.arch", "غير معروف");
		String osVersion = System.getProperty("os.version", "غير معروف");
		String userDir = System.getProperty("user.dir", "غير معروف");

		// 🔑 كشف وضع الإنتاج: JRE مدمج (Bundled JRE)
		java.nio.file.Path appDir = java.nio.file.Paths.get(userDir);
		java.nio.file.Path jreFolder = appDir.resolve("jre");
		java.nio.file.Path targetJreDir = appDir.resolve("target").resolve("AlMohamy").resolve("jre");

		// A bundled JRE means a jre folder exists under the working directory and java.home lies
		// inside that directory. Both paths are compared after turning backslashes into slashes
		// and lowercasing. For example, user.dir C:\App and java.home C:\App\jre give
		// "c:/app/jre", which contains "c:/app", so the result is true.
		boolean isBundledJre = java.nio.file.Files.isDirectory(jreFolder)
				&& javaHome.replace("\\", "/").toLowerCase().contains(
						appDir.toString().replace("\\", "/").toLowerCase());

		// Checked separately because the development branch below applies only when the bundled
		// test fails but the built jre under target exists.
		boolean isTargetJreExists = java.nio.file.Files.isDirectory(targetJreDir);

		// ✅ بناء رسالة المعلومات (RTL format)
		StringBuilder info = new StringBuilder();
		info.append("══════════════════════════════════════\n");
		info.append("   حول البرنامج - AlMohamy Pro\n");
		info.append("══════════════════════════════════════\n\n");

		// معلومات التطبيق
		info.append("📋 معلومات التطبيق:\n");
		info.append("────────────────────────────\n");
		info.append("  الاسم: ").append("AlMohamy").append("\n");
		info.append("  الإصدار: ").append("4.9.4").append("\n");
		info.append("  الحقوق: Example Works\n\n");

		// معلومات Java
		info.append("☕ بيئة Java:\n");
		info.append("────────────────────────────\n");
		info.append("  إصدار Java: ").append(javaVersion).append("\n");
		info.append("  الموزع: ").append(javaVendor).append("\n");
		info.append("  مسار Java Home: ").append(javaHome).append("\n");

		// 🔑 عرض حالة الـ JRE المدمج (Production Mode)
		if (isBundledJre) {
			info.append("  نوع JRE: ✅ JRE مدمج (Bundled OpenJDK JRE)\n");
			info.append("  الحالة: 🚀 مستقل تماماً عن جافا النظام (يعمل على أجهزة العملاء بدون تثبيت جافا)\n");
		} else if (isTargetJreExists) {
			info.append("  نوع JRE: ℹ وضع التطوير (IDE Developer Mode)\n");
			info.append("  الحالة: ⚙ الجافا الحالية هي جافا المطور (IDE).\n");
			info.append("  ✅ تم التحقق من JRE المدمج المولد بنجاح في: target/AlMohamy/jre\n");
			info.append("  🚀 عند تسليم مجلد target/AlMohamy للعملاء، يعمل البرنامج عبر jre/bin/javaw.exe (الموقّع من Oracle) مع AlMohamy.jar — بدون جافا النظام ودون تحذيرات الحماية من Windows.\n");
		} else {
			info.append("  نوع JRE: ⚠ JRE النظام (قم بتشغيل mvn clean package لإنشاء JRE المدمج)\n");
		}

		info.append("  إصدار JavaFX: ").append(javaFxVersion).append("\n\n");

		// معلومات نظام التشغيل
		info.append("💻 نظام التشغيل:\n");
		info.append("────────────────────────────\n");
		info.append("  النظام: ").append(osName).append(" (").append(osArch).append(")\n");
		info.append("  إصدار النظام: ").append(osVersion).append("\n");
		info.append("  مجلد العمل: ").append(userDir).append("\n\n");

		// 📦 معلومات المكتبات Java (lib/jars)
		info.append("📦 مكتبات Java (lib/):\n");
		info.append("────────────────────────────\n");
		java.nio.file.Path libDir = appDir.resolve("lib");
		if (java.nio.file.Files.isDirectory(libDir)) {
			try {
				// Only .jar files are listed, sorted by path. Each size is in whole KB by integer
				// division and is shown only when it is at least 1. So a 900-byte jar shows no
				// size, and 2,560,000 bytes shows as "(2,500 KB)" with grouping.
				java.util.List<java.nio.file.Path> jars = java.nio.file.Files.list(libDir)
					.filter(p -> p.toString().endsWith(".jar"))
					.sorted()
					.collect(java.util.stream.Collectors.toList());
				info.append("  عدد المكتبات: ").append(jars.size()).append("\n");
				for (java.nio.file.Path jar : jars) {
					String sizeStr = "";
					try {
						long sizeKb = java.nio.file.Files.size(jar) / 1024;
						if (sizeKb > 0) {
							sizeStr = " (" + String.format("%,d", sizeKb) + " KB)";
						}
					} catch (Exception ignored) {}
					info.append("  • ").append(jar.getFileName().toString()).append(sizeStr).append("\n");
				}
			} catch (Exception e) {
				info.append("  ❌ خطأ في قراءة المكتبات: ").append(e.getMessage()).append("\n");
			}
		} else {
			info.append("  ⚠ مجلد lib/ غير موجود (وضع التطوير)\n");
			// Without a lib folder, the report lists the classpath entries instead, split on the
			// platform path separator and reduced to their file names.
			String classpath = System.getProperty("java.class.path", "");
			if (!classpath.isEmpty()) {
				String[] cpEntries = classpath.split(java.io.File.pathSeparator);
				info.append("  عدد عناصر Classpath: ").append(cpEntries.length).append("\n");
				for (String entry : cpEntries) {
					java.nio.file.Path p = java.nio.file.Paths.get(entry);
					info.append("  • ").append(p.getFileName().toString()).append("\n");
				}
			}
		}
		info.append("\n");

		// 🔐 معلومات ملفات التكوين
		info.append("🔐 ملفات التكوين (conf/):\n");
		info.append("────────────────────────────\n");
		java.nio.file.Path confDir = appDir.resolve("conf");
		if (java.nio.file.Files.isDirectory(confDir)) {
			try {
				// Every entry in conf is listed, whatever its type, using the same whole-KB size
				// rule as the jars.
				java.nio.file.Files.list(confDir)
					.sorted()
					.forEach(f -> {
						String sizeStr = "";
						try {
							long sizeKb = java.nio.file.Files.size(f) / 1024;
							if (sizeKb > 0) {
								sizeStr = " (" + String.format("%,d", sizeKb) + " KB)";
							}
						} catch (Exception ignored) {}
						info.append("  • ").append(f.getFileName().toString()).append(sizeStr).append("\n");
					});
			} catch (Exception e) {
				info.append("  ❌ خطأ في قراءة التكوين: ").append(e.getMessage()).append("\n");
			}
		} else {
			info.append("  ⚠ مجلد conf/ غير موجود\n");
		}
		info.append("\n");

		// 🔧 معلومات JRE المدمج
		info.append("🔧 محتويات JRE المدمج:\n");
		info.append("────────────────────────────\n");
		if (java.nio.file.Files.isDirectory(jreFolder)) {
			try {
				// Lists only the top level of the jre folder, marking folders and files with
				// different icons.
				java.nio.file.Files.list(jreFolder)
					.sorted()
					.forEach(f -> {
						String icon = java.nio.file.Files.isDirectory(f) ? "📁" : "📄";
						info.append("  ").append(icon).append(" ").append(f.getFileName().toString()).append("\n");
					});

				// عرض محتويات release إن وُجد
				java.nio.file.Path releaseFile = jreFolder.resolve("release");
				if (java.nio.file.Files.exists(releaseFile)) {
					info.append("\n  محتوى ملف release:\n");
					try {
						// If the release file cannot be read, that section is silently left
						// without lines.
						java.util.List<String> lines = java.nio.file.Files.readAllLines(releaseFile);
						for (String line : lines) {
							info.append("    ").append(line).append("\n");
						}
					} catch (Exception ignored) {}
				}
			} catch (Exception e) {
				info.append("  ❌ خطأ في قراءة JRE: ").append(e.getMessage()).append("\n");
			}
		} else {
			info.append("  ⚠ JRE مدمج غير موجود (يستخدم JRE النظام)\n");
		}

		// إنشاء نافذة حوار مخصصة
		Dialog<ButtonType> dialog = new Dialog<>();
		dialog.setTitle("حول البرنامج - AlMohamy v4.9.4");
		dialog.setHeaderText("معلومات النظام ومصادر Java");

		// إنشاء TextArea لعرض المعلومات
		TextArea textArea = new TextArea(info.toString());
		textArea.setEditable(false);
		textArea.setWrapText(false);
		textArea.setPrefSize(700, 550);
		textArea.setStyle("-fx-font-family: 'Courier New', 'Consolas', monospace; -fx-font-size: 13px;");

		// أزرار مخصصة
		ButtonType copyButton = new ButtonType("📋 نسخ", ButtonBar.ButtonData.LEFT);
		ButtonType closeButton = new ButtonType("إغلاق", ButtonBar.ButtonData.CANCEL_CLOSE);

		dialog.getDialogPane().getButtonTypes().addAll(copyButton, closeButton);

		// معالجة زر النسخ
		Button nodeCopy = (Button) dialog.getDialogPane().lookupButton(copyButton);
		// An event filter sees the action before the dialog pane's own button handling. This lets
		// copySystemInfo receive the event together with the report text and the button.
		nodeCopy.addEventFilter(javafx.event.ActionEvent.ACTION, event -> {
			copySystemInfo(info, nodeCopy, event);
		});

		dialog.getDialogPane().setContent(textArea);

		// ضبط الاتجاه من اليمين إلى اليسار
		dialog.getDialogPane().getScene().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

		// السماح بتغيير حجم النافذة
		dialog.setResizable(true);

		// تطبيق الثيم
		if (saveButton != null && saveButton.getScene() != null) {
			// The theme is applied only when saveButton is in a scene, matching the owner window
			// this controller belongs to.
			com.example.demo.utilities.ThemeManager.applyThemeToScene(dialog.getDialogPane().getScene());
		}

		// عرض النافذة
		dialog.showAndWait();
	}
}
