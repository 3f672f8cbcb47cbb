/*
 * The guided tour's script: the screens MainTourController walks through, in order, and for each
 * screen the steps that OnboardingTour highlights. A step names its targets by fx:id ("idA + idB"),
 * so every id here must exist in that screen's FXML. The screens are self-loading list screens
 * that need no data passed in. Targets are looked up right after the screen is shown, before
 * container skins exist, so no target sits inside a SplitPane, TabPane or ScrollPane.
 */
package com.example.demo;

import java.util.List;

/**
 * تعريف الجولة الموجّهة: الشاشات بالترتيب وخطوات التظليل داخل كل شاشة.
 */
public final class ArchiveGate {

    private ArchiveGate() {}

    /** شاشة في الجولة: ملف FXML تحت com/example/demo وخطواتها. */
    public static final class TourScreen {
        private final String file;
        private final List<ArchiveBlocker> steps;

        public TourScreen(String file, List<ArchiveBlocker> steps) {
            this.file = file;
            this.steps = steps;
        }

        public String getFile() { return file; }
        public List<ArchiveBlocker> getSteps() { return steps; }
    }

    /** خطوة تظليل: معرّفات الأهداف والعنوان والشرح ونص زر المتابعة. */
    public static final class ArchiveBlocker {
        private final String targets;
        private final String title;
        private final String body;
        private final String nextLabel;
        private final boolean skippable;
        private final String notice;

        public ArchiveBlocker(String targets, String title, String body, String nextLabel,
                boolean skippable, String notice) {
            this.targets = targets;
            this.title = title;
            this.body = body;
            this.nextLabel = nextLabel;
            this.skippable = skippable;
            this.notice = notice;
        }

        public String getTargets() { return targets; }
        public String getTitle() { return title; }
        public String getBody() { return body; }
        public String getNextLabel() { return nextLabel; }
        public boolean isSkippable() { return skippable; }
        public String getNotice() { return notice; }
    }

    /** شاشات الجولة بالترتيب. */
    public static List<TourScreen> loadScreens() {
        return List.of(
                new TourScreen("client-listview.fxml", List.of(
                        new ArchiveBlocker("searchField", "البحث عن موكل",
                                "اكتب اسم الموكل أو رقم هاتفه لتصفية القائمة فوراً.", "التالي", false, null),
                        new ArchiveBlocker("clientListView", "قائمة الموكلين",
                                "اختر موكلاً لعرض بياناته وقضاياه ومرفقاته.", "الشاشة التالية", false, null))),
                new TourScreen("companies-listview.fxml", List.of(
                        new ArchiveBlocker("searchField + typeFilterCombo", "الشركات والسجلات التجارية",
                                "ابحث في الشركات وصفِّها حسب النوع أو الموكل.", "الشاشة التالية", false, null))),
                new TourScreen("litigants-listview.fxml", List.of(
                        new ArchiveBlocker("searchField + litigantListView", "الخصوم",
                                "كل الخصوم المسجلين في قضاياك مع بياناتهم وقضاياهم.", "الشاشة التالية", false, null))),
                new TourScreen("lawsuit-archive.fxml", List.of(
                        new ArchiveBlocker("searchField + reasonFilterCombo", "الأرشيف والحفظ",
                                "القضايا المؤرشفة وسبب حفظها، ويمكن استعادتها من هنا.", "الشاشة التالية", false, null))),
                new TourScreen("report-management.fxml", List.of(
                        new ArchiveBlocker("generateReportButton + refreshButton", "التقارير",
                                "أنشئ تقارير PDF للموكلين والقضايا والجلسات ثم افتحها من هنا.", "إنهاء", true, null))));
    }
}
