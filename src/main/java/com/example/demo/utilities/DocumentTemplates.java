/*
 * Turns a DocumentKind plus a map of field values into HTML for Arabic legal paperwork such as fee
 * contracts, powers of attorney, notices, memos, court filings, receipts and letters.
 * renderDocument first asks loadCustomTemplateHtml for a stored template keyed by the kind's
 * template id, and fills it directly when it has visible content. Otherwise it picks a built-in
 * body for the kind and wraps it with buildHtmlDocument, using the kind's display name as the
 * title. Filling is always the last step, one substitutePlaceholders call over the finished HTML
 * with the same data map, whichever path produced that HTML.
 */
package com.example.demo.utilities;

import java.util.Map;

/**
 * Has no fields: renderDocument is static, and everything it uses comes from its two arguments and
 * the helper calls. Two calls with the same kind and data can differ only if those helpers return
 * something different between the calls.
 */
public class DocumentTemplates {

    // Builds the final HTML for a document kind and fills in its ${...} placeholders.
    public static String renderDocument(DocumentKind kind, Map<String, String> data) {
        // Allow both built-in and custom document templates.
        // Priority:
        // 1) Custom template (if exists and non-empty), otherwise
        // 2) Built-in template HTML included below.
        String customHtml = loadCustomTemplateHtml(kind.getTemplateId());
        // A custom template wins only when it has visible characters. Null, an empty string and
        // whitespace all fail this test, because trim() strips whitespace. For example, a stored
        // template of two spaces and a newline trims to empty, so the switch renders the built-in
        // body instead. A null kind never reaches this line, because kind.getTemplateId() above
        // already throws NullPointerException.
        if (customHtml != null && !customHtml.trim().isEmpty()) {
            // The custom HTML goes to substitutePlaceholders as it stands, skipping
            // buildHtmlDocument and the display-name title. Whatever page structure it needs must
            // already be in the stored text. The only values it can receive are those in data, the
            // same map the built-in bodies draw on.
            return substitutePlaceholders(customHtml, data);
        }

        // The empty-string start is required because the default branch assigns nothing. Without
        // it, the use of body in buildHtmlDocument below would not compile. With it, a kind that
        // has no case renders as a titled page with an empty body.
        String body = "";
        // The title comes from the kind itself, not from data, and only the built-in path uses it;
        // the custom path above returns before reaching this line.
        String title = kind.getDisplayName();
        // Each case replaces body with one fixed HTML string and puts no values in yet. Fields
        // appear as ${name} tokens, while runs of underscores and dotted lines are blanks for
        // handwriting and are not ${...} tokens. The same key can mean different parties in
        // different kinds, so check each case before reusing a key.
        switch (kind) {
            // Fee agreement between lawyer and client, with a parties table, a case preamble, the
            // scope of work, a three-row payment schedule, costs, obligations, termination and two
            // signature blocks. It reads currentDate, currentDateHijri, lawyerName, officeName,
            // clientName, clientNationalId, clientPhone, clientEmail, clientAddress, caseSubject,
            // caseType, caseNumber, caseYear, courtName, feeAmount, firstPayment and finalPayment.
            case FEES_CONTRACT -> {
                // Every operand in this chain is a string literal, so the whole chain is a
                // constant expression, and the same holds for the other cases. The middle payment
                // is a blank line, not a token. Nothing here adds firstPayment and finalPayment or
                // checks them against feeAmount; all three print exactly as supplied. officeName
                // fills three cells of the lawyer column, and courtName appears in both the
                // preamble and the scope list, so each key shows everywhere it is used.
                body = ""
                        + "<h1 class='doc-title'>عقد اتفاق أتعاب محاماة</h1>\n"
                        + "<p class='doc-intro'>إنه في يوم <strong>${currentDate}</strong> الموافق <strong>${currentDateHijri}</strong>، تم الاتفاق والتعاقد بكامل الأهلية المعتبرة شرعاً وقانوناً بين كل من:</p>\n"

                        + "<div class='info-table-container'>\n"
                        + "  <table class='info-table'>\n"
                        + "    <tr><th>البيان</th><th>الطرف الأول (المحامي)</th><th>الطرف الثاني (الموكل)</th></tr>\n"
                        + "    <tr><td class='info-lbl'>الاسم</td><td><strong>${lawyerName}</strong></td><td><strong>${clientName}</strong></td></tr>\n"
                        + "    <tr><td class='info-lbl'>الهوية / الصفة</td><td>محامٍ مقبول للمرافعة — ${officeName}</td><td>رقم الهوية: ${clientNationalId}</td></tr>\n"
                        + "    <tr><td class='info-lbl'>التواصل</td><td>${officeName}</td><td>هاتف: ${clientPhone} — ${clientEmail}</td></tr>\n"
                        + "    <tr><td class='info-lbl'>العنوان</td><td>${officeName}</td><td>${clientAddress}</td></tr>\n"
                        + "  </table>\n"
                        + "</div>\n"

                        + "<h2 class='section-title'>تمهيد:</h2>\n"
                        + "<p>حيث يرغب الطرف الثاني في توكيل الطرف الأول للمرافعة والمدافعة عنه في <strong>${caseSubject}</strong> (نوع القضية: ${caseType} — رقم ${caseNumber} لسنة ${caseYear} أمام ${courtName})، وحيث قَبِل الطرف الأول ذلك، فقد اتفق الطرفان على البنود التالية:</p>\n"

                        + "<h2 class='section-title'>البند الأول (موضوع العقد ونطاق العمل):</h2>\n"
                        + "<p>يلتزم الطرف الأول بالقيام بكافة الأعمال القانونية اللازمة للدفاع عن مصالح الطرف الثاني، وتشمل على سبيل المثال لا الحصر:</p>\n"
                        + "<ol>\n"
                        + "  <li>دراسة مستندات القضية وإبداء الرأي القانوني بشأنها.</li>\n"
                        + "  <li>صياغة المذكرات واللوائح وتقديمها في المواعيد القانونية.</li>\n"
                        + "  <li>الحضور والمرافعة أمام ${courtName} بجميع جلساتها ودرجاتها المتفق عليها.</li>\n"
                        + "  <li>متابعة القرارات واستلام صور الأحكام والمستندات الرسمية.</li>\n"
                        + "</ol>\n"

                        + "<h2 class='section-title'>البند الثاني (قيمة الأتعاب وطريقة السداد):</h2>\n"
                        + "<p>اتفق الطرفان على أن تكون أتعاب الطرف الأول الإجمالية مبلغاً وقدره <strong>${feeAmount}</strong>، تُسدد وفق الجدول التالي:</p>\n"

                        + "<div class='info-table-container'>\n"
                        + "  <table class='info-table'>\n"
                        + "    <tr><th>الدفعة</th><th>ميعاد الاستحقاق</th><th>المبلغ</th></tr>\n"
                        + "    <tr><td class='info-lbl'>الدفعة المقدمة</td><td>عند التوقيع على هذا العقد</td><td><strong>${firstPayment}</strong></td></tr>\n"
                        + "    <tr><td class='info-lbl'>الدفعة الوسطى</td><td>عند حجز القضية للحكم</td><td>____________</td></tr>\n"
                        + "    <tr><td class='info-lbl'>الدفعة النهائية</td><td>عند صدور الحكم</td><td><strong>${finalPayment}</strong></td></tr>\n"
                        + "  </table>\n"
                        + "</div>\n"

                        + "<h2 class='section-title'>البند الثالث (المصاريف والرسوم):</h2>\n"
                        + "<p>يتحمل الطرف الثاني وحده كافة الرسوم القضائية ومصاريف الانتقال وأتعاب الخبراء والترجمة وأي مصاريف إجرائية أخرى، ولا تدخل أي منها ضمن الأتعاب المتفق عليها أعلاه، وتُسدد مقدماً عند الطلب.</p>\n"

                        + "<h2 class='section-title'>البند الرابع (التزامات الطرفين):</h2>\n"
                        + "<ol>\n"
                        + "  <li>يلتزم الطرف الثاني بتقديم كافة المستندات والبيانات الصحيحة اللازمة لسير القضية فور طلبها.</li>\n"
                        + "  <li>يلتزم الطرف الثاني بإخطار الطرف الأول بأي مستجدات أو إعلانات قضائية تصل إليه خلال 48 ساعة.</li>\n"
                        + "  <li>يلتزم الطرف الأول ببذل العناية المهنية المعتادة وإطلاع موكله على سير القضية أولاً بأول.</li>\n"
                        + "</ol>\n"

                        + "<h2 class='section-title'>البند الخامس (إنهاء العقد):</h2>\n"
                        + "<p>يحق لأي من الطرفين إنهاء هذا العقد بإخطار كتابي قبل خمسة عشر يوماً، مع استحقاق الطرف الأول لأتعاب الأعمال المنجزة حتى تاريخ الإنهاء، والتزامه بتسليم ملف القضية ومستنداتها للطرف الثاني.</p>\n"

                        + "<h2 class='section-title'>البند السادس (أحكام عامة):</h2>\n"
                        + "<p>حُرر هذا العقد من نسختين أصليتين بيد كل طرف نسخة للعمل بموجبها، وتختص محكمة ________________ بنظر أي نزاع ينشأ عن تفسير هذا العقد أو تنفيذه.</p>\n"

                        + "<div class='signatures'>\n"
                        + "  <div><span class='sig-name'>توقيع الطرف الأول (المحامي)</span><br/>"
                        + "<span class='sig-line'>الاسم: ${lawyerName}</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع: ........................</span></div>\n"
                        + "  <div><span class='sig-name'>توقيع الطرف الثاني (الموكل)</span><br/>"
                        + "<span class='sig-line'>الاسم: ${clientName}</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع: ........................</span></div>\n"
                        + "</div>";
            }
            // Power of attorney signed only by the client. It holds client details in a
            // four-column table, lawyer and case details, the grant of representation, a numbered
            // list of powers, the duration, and a signature block plus an attestation block. It
            // reads clientName, clientNationalId, clientPhone, clientEmail, clientAddress,
            // lawyerName, officeName, caseSubject, caseType, caseNumber, caseYear, courtName,
            // clientRole, opponentRole, opponentNames, currentDate and currentDateHijri.
            case POWER_OF_ATTORNEY -> {
                // The address row uses colspan='3' so that it lines up under the four-column
                // header; changing the header's column count means changing that span too.
                // lawyerName appears twice, in the table and in the grant sentence. The
                // attestation block holds no tokens, so its authority, signature and seal lines
                // always stay blank.
                body = ""
                        + "<h1 class='doc-title'>توكيل رسمي خاص في القضايا</h1>\n"
                        + "<p class='doc-intro'>أنا الموقع أدناه، بكامل أهليتي القانونية والشرعية للتصرف، أُقر وأنا بكامل قواي العقلية بما يلي:</p>\n"

                        + "<h2 class='section-title'>أولاً: بيانات الموكِّل</h2>\n"
                        + "<div class='info-table-container'>\n"
                        + "  <table class='info-table'>\n"
                        + "    <tr><th>البيان</th><th>التفاصيل</th><th>البيان</th><th>التفاصيل</th></tr>\n"
                        + "    <tr><td class='info-lbl'>اسم الموكل</td><td><strong>${clientName}</strong></td><td class='info-lbl'>رقم الهوية</td><td><strong>${clientNationalId}</strong></td></tr>\n"
                        + "    <tr><td class='info-lbl'>رقم الهاتف</td><td>${clientPhone}</td><td class='info-lbl'>البريد الإلكتروني</td><td>${clientEmail}</td></tr>\n"
                        + "    <tr><td class='info-lbl'>العنوان</td><td colspan='3'>${clientAddress}</td></tr>\n"
                        + "  </table>\n"
                        + "</div>\n"

                        + "<h2 class='section-title'>ثانياً: بيانات الوكيل والقضية</h2>\n"
                        + "<div class='info-table-container'>\n"
                        + "  <table class='info-table'>\n"
                        + "    <tr><td class='info-lbl'>اسم الوكيل (المحامي)</td><td><strong>${lawyerName}</strong> — ${officeName}</td></tr>\n"
                        + "    <tr><td class='info-lbl'>موضوع التوكيل</td><td><strong>${caseSubject}</strong> (النوع: ${caseType})</td></tr>\n"
                        + "    <tr><td class='info-lbl'>رقم القضية</td><td><strong>${caseNumber}</strong> لسنة <strong>${caseYear}</strong> أمام <strong>${courtName}</strong></td></tr>\n"
                        + "    <tr><td class='info-lbl'>صفة الموكل / الخصم</td><td>${clientRole} / ${opponentRole} — الخصم: ${opponentNames}</td></tr>\n"
                        + "  </table>\n"
                        + "</div>\n"

                        + "<p>قد وكلت وعيّنت الأستاذ المحامي/ <strong>${lawyerName}</strong> لينوب عني ويمثلني أمام كافة المحاكم بمختلف درجاتها وأنواعها (ابتدائي، استئناف، نقض/تمييز)، وأمام جهات التحقيق والنيابات، والجهات الحكومية والإدارية وأقسام الشرطة والشهر العقاري، في كل ما يتعلق بالقضية المذكورة أعلاه.</p>\n"

                        + "<h2 class='section-title'>ثالثاً: نطاق الصلاحيات</h2>\n"
                        + "<p>للوكيل الحق في مباشرة الصلاحيات التالية كلها أو بعضها:</p>\n"
                        + "<ol>\n"
                        + "  <li>الحضور والمرافعة والمدافعة وتقديم المذكرات واللوائح والمستندات.</li>\n"
                        + "  <li>تقديم الاعتراضات والتظلمات والطعون بكافة أنواعها وفي مواعيدها.</li>\n"
                        + "  <li>استلام القرارات والأحكام وصورها الرسمية والتنفيذية.</li>\n"
                        + "  <li>الصلح والإقرار والتحكيم وقبول الأحكام أو الطعن عليها حسب مصلحة الدعوى.</li>\n"
                        + "  <li>توكيل الغير وإنابة الزملاء المحامين في أي من الصلاحيات السابقة.</li>\n"
                        + "  <li>التوقيع نيابة عني أمام الجهات الرسمية في كل ما تقتضيه مصلحة القضية.</li>\n"
                        + "</ol>\n"

                        + "<h2 class='section-title'>رابعاً: مدة التوكيل وإنهاؤه</h2>\n"
                        + "<p>يسري هذا التوكيل اعتباراً من تاريخ تحريره ويظل سارياً حتى انتهاء القضية موضوعه بجميع درجاتها أو إلغائه كتابياً من الموكِّل، ولا يجوز للوكيل التنازل عنه للغير إلا في حدود الإنابة المذكورة.</p>\n"
                        + "<p class='declaration'>وهذا توكيل رسمي مني بذلك، حُرر بتاريخ ${currentDate} الموافق ${currentDateHijri}، وأنا مسؤول عنه مسؤولية كاملة.</p>\n"

                        + "<div class='signatures'>\n"
                        + "  <div><span class='sig-name'>توقيع الموكِّل</span><br/>"
                        + "<span class='sig-line'>الاسم: ${clientName}</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع: ........................</span></div>\n"
                        + "  <div><span class='sig-name'>التصديق والتوثيق</span><br/>"
                        + "<span class='sig-line'>الجهة: ........................</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع والختم: ........................</span></div>\n"
                        + "</div>";
            }
            // Formal notice served through a bailiff for the client. It covers the requesting
            // party, with the lawyer's office as chosen domicile, then the served party, the
            // facts, the demand, a warning of legal steps, and signatures for the requester and
            // the bailiff. It reads clientName, clientAddress, lawyerName, officeName,
            // opponentNames, opponentAddress, opponentRole, caseSubject and claimAmount.
            case FORMAL_NOTICE -> {
                // This kind uses no date token. The service date, the bailiff's court, the amount
                // in words and the number of days allowed for payment are all blank lines.
                // opponentNames is a single token printed once, so several opponents show only in
                // the form the caller joined them into that one value.
                body = ""
                        + "<h1 class='doc-title'>إنذار رسمي على يد محضر</h1>\n"
                        + "<p class='doc-intro'>بناءً على طلب السيد/ <strong>${clientName}</strong>، المقيم في: ${clientAddress}، ومحله المختار مكتب الأستاذ المحامي/ <strong>${lawyerName}</strong> — ${officeName}.</p>\n"
                        + "<p class='doc-intro'>أنا المحضر بمحكمة ________________ قد انتقلت في تاريخه وأعلنت:</p>\n"

                        + "<div class='info-table-container'>\n"
                        + "  <table class='info-table'>\n"
                        + "    <tr><th>البيان</th><th>المنذَر إليه</th></tr>\n"
                        + "    <tr><td class='info-lbl'>الاسم</td><td><strong>${opponentNames}</strong></td></tr>\n"
                        + "    <tr><td class='info-lbl'>العنوان</td><td>${opponentAddress}</td></tr>\n"
                        + "    <tr><td class='info-lbl'>الصفة</td><td>${opponentRole}</td></tr>\n"
                        + "  </table>\n"
                        + "</div>\n"

                        + "<h2 class='section-title'>أولاً: الوقائع والموضوع</h2>\n"
                        + "<p>ينذر المنذِرُ المنذَرَ إليه بأنه بموجب العلاقة المبرمة بينهما بشأن <strong>${caseSubject}</strong>، ترتب في ذمة المنذَر إليه التزام بأداء مبلغ وقدره <strong>${claimAmount}</strong> (________________________)، وحيث امتنع المنذَر إليه عن الوفاء بالتزامه دون وجه حق رغم المطالبات الودية المتكررة.</p>\n"

                        + "<h2 class='section-title'>ثانياً: المطلوب إنذاره به</h2>\n"
                        + "<p>فإن المنذِر ينذر المنذَرَ إليه بضرورة المبادرة إلى الوفاء الكامل بالمبلغ المذكور خلال مدة أقصاها (___) يوماً من تاريخ تسلمه هذا الإنذار، وذلك بالسداد (نقداً / بموجب شيك مقبول الدفع / بتحويل بنكي) على العنوان المبين أعلاه أو بمكتب وكيل المنذِر.</p>\n"

                        + "<h2 class='section-title'>ثالثاً: التنبيه بالإجراءات</h2>\n"
                        + "<p>يُنبه المنذِر على المنذَر إليه بأنه في حال انقضاء الأجل المذكور دون وفاء، سيضطر آسفاً إلى اتخاذ كافة الإجراءات القانونية والقضائية الكفيلة بحفظ حقوقه، وتشمل:</p>\n"
                        + "<ol>\n"
                        + "  <li>إقامة الدعوى القضائية للمطالبة بالأصل والفوائد القانونية من تاريخ الاستحقاق.</li>\n"
                        + "  <li>المطالبة بالتعويض عن الأضرار المادية والأدبية المترتبة على التأخير.</li>\n"
                        + "  <li>تحميل المنذَر إليه كامل المصاريف القضائية وأتعاب المحاماة.</li>\n"
                        + "</ol>\n"

                        + "<p class='declaration'>وهذا إنذار رسمي من المنذِر بذلك، وتسلم المنذَر إليه صورة منه للعلم والعمل بموجبه خلال الأجل المحدد.</p>\n"

                        + "<div class='signatures'>\n"
                        + "  <div><span class='sig-name'>توقيع الطالب (المنذِر)</span><br/>"
                        + "<span class='sig-line'>الاسم: ${clientName}</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع: ........................</span></div>\n"
                        + "  <div><span class='sig-name'>توقيع المحضر</span><br/>"
                        + "<span class='sig-line'>الاسم: ........................</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع والختم: ........................</span></div>\n"
                        + "</div>";
            }
            // Defence memo to a court. It holds a case table, a parties line, the facts, three
            // numbered defences with blank legal grounds, a table of supporting documents, final
            // requests, and a single signature block for the lawyer. It reads courtName,
            // circuitName, caseNumber, caseYear, caseType, clientName, clientRole, opponentNames,
            // opponentRole, lawyerName and officeName, and no date token.
            case LEGAL_MEMO -> {
                // Client and opponent names and roles each appear twice, in the table and in the
                // memo-parties paragraph. Wording changes to how parties are shown have to be made
                // in both places. caseNumber and caseYear print in one cell, separated by a slash
                // with spaces around it.
                body = ""
                        + "<h1 class='doc-title'>مذكرة بدفاع</h1>\n"

                        + "<div class='info-table-container'>\n"
                        + "  <table class='info-table'>\n"
                        + "    <tr><th>البيان</th><th>التفاصيل</th><th>البيان</th><th>التفاصيل</th></tr>\n"
                        + "    <tr><td class='info-lbl'>المحكمة</td><td><strong>${courtName}</strong></td><td class='info-lbl'>الدائرة</td><td><strong>${circuitName}</strong></td></tr>\n"
                        + "    <tr><td class='info-lbl'>رقم القضية</td><td><strong>${caseNumber} / ${caseYear}</strong></td><td class='info-lbl'>نوع القضية</td><td><strong>${caseType}</strong></td></tr>\n"
                        + "    <tr><td class='info-lbl'>مقدمة من</td><td><strong>${clientName}</strong> (بصفته: ${clientRole})</td><td class='info-lbl'>ضـد</td><td><strong>${opponentNames}</strong> (بصفته: ${opponentRole})</td></tr>\n"
                        + "    <tr><td class='info-lbl'>وكيل مقدمها</td><td colspan='3'>الأستاذ/ <strong>${lawyerName}</strong> — ${officeName}</td></tr>\n"
                        + "  </table>\n"
                        + "</div>\n"

                        + "<p class='memo-parties'>مقدمة من: السيد/ <strong>${clientName}</strong> (بصفته: ${clientRole})<br/>ضـد: السيد/ <strong>${opponentNames}</strong> (بصفته: ${opponentRole})</p>\n"

                        + "<h2 class='section-title'>أولاً: الوقائع</h2>\n"
                        + "<p>تتلخص وقائع هذه الدعوى — والحق فيها لمقدم المذكرة — فيما يلي:</p>\n"
                        + "<ol>\n"
                        + "  <li>__________________________________________________________________________________</li>\n"
                        + "  <li>__________________________________________________________________________________</li>\n"
                        + "  <li>__________________________________________________________________________________</li>\n"
                        + "</ol>\n"

                        + "<h2 class='section-title'>ثانياً: الدفاع والدفوع</h2>\n"
                        + "<p>يؤسس الدفاع دفوعه على الأوجه القانونية التالية، ويلتمس من الهيئة الموقرة التفضل ببحثها:</p>\n"
                        + "<ol>\n"
                        + "  <li><strong>الدفع الأول (شكلي):</strong> __________________________________________________________<br/>السند: نص المادة (____) من قانون ________________.</li>\n"
                        + "  <li><strong>الدفع الثاني (موضوعي):</strong> _______________________________________________________<br/>السند: نص المادة (____) من قانون ________________ وما استقر عليه قضاء النقض.</li>\n"
                        + "  <li><strong>الدفع الثالث (احتياطي):</strong> ______________________________________________________<br/>السند: ________________________________________________.</li>\n"
                        + "</ol>\n"

                        + "<h2 class='section-title'>ثالثاً: المستندات المؤيدة</h2>\n"
                        + "<div class='info-table-container'>\n"
                        + "  <table class='info-table'>\n"
                        + "    <tr><th>م</th><th>بيان المستند</th><th>وجه الدلالة</th></tr>\n"
                        + "    <tr><td>1</td><td>________________</td><td>________________</td></tr>\n"
                        + "    <tr><td>2</td><td>________________</td><td>________________</td></tr>\n"
                        + "    <tr><td>3</td><td>________________</td><td>________________</td></tr>\n"
                        + "  </table>\n"
                        + "</div>\n"

                        + "<h2 class='section-title'>رابعاً: الطلبات الختامية</h2>\n"
                        + "<p>بناءً على ما تقدم من وقائع وأسانيد، يلتمس الدفاع من عدالة الهيئة الموقرة القضاء بالآتي:</p>\n"
                        + "<ol>\n"
                        + "  <li>بقبول الدفوع شكلاً وفي الموضوع بـ __________________________________________________.</li>\n"
                        + "  <li>بإلزام الخصم بالمصاريف القضائية وأتعاب المحاماة.</li>\n"
                        + "</ol>\n"

                        + "<p class='declaration'>مع حفظ كافة الحقوق الأخرى للموكل أياً كانت، وتفضلوا بقبول وافر الاحترام.</p>\n"

                        + "<div class='signatures'>\n"
                        + "  <div><span class='sig-name'>وكيل الموكل (المحامي)</span><br/>"
                        + "<span class='sig-line'>الاسم: ${lawyerName}</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع: ........................</span></div>\n"
                        + "</div>";
            }
            // Statement of claim that opens a lawsuit. It gives the court and circuit, the
            // claimant with the lawyer's office as chosen domicile, the defendant table, the
            // subject and claimed value, facts, legal grounds, a document list, the summons with
            // its requests, and signatures for the lawyer and the bailiff. It reads courtName,
            // circuitName, clientName, clientAddress, lawyerName, opponentNames, opponentRole,
            // opponentAddress, caseSubject and claimAmount.
            case CASE_FILING -> {
                // No caseNumber, caseYear or date token appears here. The hearing day and date,
                // the court's location and the article numbers are blank lines. claimAmount fills
                // both the subject paragraph and the second final request, and courtName fills
                // both the heading and the summons, so each value prints the same in both spots.
                body = ""
                        + "<h1 class='doc-title'>صحيفة افتتاح دعوى</h1>\n"
                        + "<p class='doc-intro'>أمام محكمة: <strong>${courtName}</strong> الموقرة — الدائرة: <strong>${circuitName}</strong></p>\n"
                        + "<p class='doc-intro'>بناءً على طلب السيد/ <strong>${clientName}</strong>، المقيم في: ${clientAddress}، ومحله المختار مكتب الأستاذ/ <strong>${lawyerName}</strong>.</p>\n"
                        + "<p class='doc-intro'>أنا المحضر بمحكمة ________________ قد انتقلت في تاريخه وأعلنت:</p>\n"

                        + "<div class='info-table-container'>\n"
                        + "  <table class='info-table'>\n"
                        + "    <tr><th>البيان</th><th>المدعَى عليه</th></tr>\n"
                        + "    <tr><td class='info-lbl'>الاسم</td><td><strong>${opponentNames}</strong> (بصفته: ${opponentRole})</td></tr>\n"
                        + "    <tr><td class='info-lbl'>العنوان</td><td>${opponentAddress}</td></tr>\n"
                        + "  </table>\n"
                        + "</div>\n"

                        + "<h2 class='section-title'>أولاً: موضوع الدعوى وطلباتها</h2>\n"
                        + "<p>بموجب هذه الصحيفة يرفع الطالب دعواه طالباً الحكم له بـ <strong>${caseSubject}</strong> بقيمة إجمالية قدرها <strong>${claimAmount}</strong>، استناداً إلى الوقائع والأسانيد التالية.</p>\n"

                        + "<h2 class='section-title'>ثانياً: الوقائع</h2>\n"
                        + "<ol>\n"
                        + "  <li>__________________________________________________________________________________</li>\n"
                        + "  <li>__________________________________________________________________________________</li>\n"
                        + "  <li>__________________________________________________________________________________</li>\n"
                        + "</ol>\n"

                        + "<h2 class='section-title'>ثالثاً: الأسانيد القانونية</h2>\n"
                        + "<p>تستند هذه الدعوى إلى نصوص المواد (____، ____) من قانون ________________، وما جرى عليه العمل القضائي في هذا الشأن، فضلاً عن المستندات المؤيدة المرفقة.</p>\n"

                        + "<h2 class='section-title'>رابعاً: المستندات المؤيدة للدعوى</h2>\n"
                        + "<div class='info-table-container'>\n"
                        + "  <table class='info-table'>\n"
                        + "    <tr><th>م</th><th>بيان المستند</th><th>عدد الأوراق</th></tr>\n"
                        + "    <tr><td>1</td><td>________________</td><td>____</td></tr>\n"
                        + "    <tr><td>2</td><td>________________</td><td>____</td></tr>\n"
                        + "    <tr><td>3</td><td>________________</td><td>____</td></tr>\n"
                        + "  </table>\n"
                        + "</div>\n"

                        + "<h2 class='section-title'>بناءً عليه:</h2>\n"
                        + "<p>أنا المحضر سالف الذكر قد سلمت المعلن إليه صورة من هذه الصحيفة وكلفته بالحضور أمام محكمة <strong>${courtName}</strong> الكائن مقرها في ________________، وذلك بجلستها المنعقدة صباح يوم ________________ الموافق ________________، ليسمع الحكم عليه بالطلبات الآتية:</p>\n"
                        + "<ol>\n"
                        + "  <li><strong>أولاً (شكلاً):</strong> بقبول الدعوى شكلاً لاستيفائها أوضاعها القانونية.</li>\n"
                        + "  <li><strong>ثانياً (موضوعاً):</strong> بإلزام المدعَى عليه بأن يؤدي للطالب مبلغ <strong>${claimAmount}</strong> مع الفوائد القانونية من تاريخ الاستحقاق.</li>\n"
                        + "  <li><strong>ثالثاً:</strong> بإلزامه بالمصاريف القضائية وأتعاب المحاماة.</li>\n"
                        + "</ol>\n"

                        + "<p class='declaration'>مع حفظ كافة حقوق الطالب الأخرى أياً كانت.</p>\n"

                        + "<div class='signatures'>\n"
                        + "  <div><span class='sig-name'>وكيل المدعي (المحامي)</span><br/>"
                        + "<span class='sig-line'>الاسم: ${lawyerName}</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع: ........................</span></div>\n"
                        + "  <div><span class='sig-name'>توقيع المحضر</span><br/>"
                        + "<span class='sig-line'>الاسم: ........................</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع والختم: ........................</span></div>\n"
                        + "</div>";
            }
            // Appeal statement with its grounds. It covers the heading to the appeal court, the
            // appellant and respondent, a table describing the judgment under appeal, three
            // numbered grounds, final requests and the lawyer's signature. It reads courtName,
            // circuitName, caseNumber, caseYear, currentDate, clientName, clientAddress,
            // lawyerName, opponentNames and opponentAddress.
            case APPEAL_MEMO -> {
                // One courtName value fills both the appeal-court heading and the issuing-court
                // row, so the two always show the same name. The filing-date row prints
                // currentDate next to fixed wording saying the filing is within the legal
                // deadline. That wording is plain text; no deadline is computed or compared here.
                // The hearing date and the ruling text are blanks.
                body = ""
                        + "<h1 class='doc-title'>تقرير استئناف ومذكرة بأسبابه</h1>\n"
                        + "<p class='doc-intro'>أمام محكمة استئناف: <strong>${courtName}</strong> الموقرة</p>\n"
                        + "<p class='doc-intro'>مقدم من المستأنف: السيد/ <strong>${clientName}</strong>، المقيم في: ${clientAddress}، ومحله المختار مكتب الأستاذ/ <strong>${lawyerName}</strong>.</p>\n"
                        + "<p class='doc-intro'>ضـد المستأنف ضده: السيد/ <strong>${opponentNames}</strong>، المقيم في: ${opponentAddress}.</p>\n"

                        + "<h2 class='section-title'>أولاً: بيان الحكم المستأنف</h2>\n"
                        + "<div class='info-table-container'>\n"
                        + "  <table class='info-table'>\n"
                        + "    <tr><th>البيان</th><th>التفاصيل</th></tr>\n"
                        + "    <tr><td class='info-lbl'>المحكمة مصدرة الحكم</td><td>${courtName} — الدائرة: ${circuitName}</td></tr>\n"
                        + "    <tr><td class='info-lbl'>رقم القضية</td><td><strong>${caseNumber}</strong> لسنة <strong>${caseYear}</strong></td></tr>\n"
                        + "    <tr><td class='info-lbl'>تاريخ الجلسة</td><td>________________</td></tr>\n"
                        + "    <tr><td class='info-lbl'>منطوق الحكم</td><td>________________________________________________</td></tr>\n"
                        + "    <tr><td class='info-lbl'>تاريخ إيداع التقرير</td><td>${currentDate} (داخل الميعاد القانوني)</td></tr>\n"
                        + "  </table>\n"
                        + "</div>\n"

                        + "<h2 class='section-title'>ثانياً: أسباب الاستئناف</h2>\n"
                        + "<p>يستند المستأنف في طعنه إلى الأسباب الجوهرية التالية، التي تنال من سلامة الحكم المستأنف وتوجب إلغاءه:</p>\n"
                        + "<ol>\n"
                        + "  <li><strong>السبب الأول — الخطأ في تطبيق القانون وتأويله:</strong> ________________________________________________<br/>حيث خالف الحكم نص المادة (____) من قانون ________________ حين ________________________________.</li>\n"
                        + "  <li><strong>السبب الثاني — القصور في التسبيب والفساد في الاستدلال:</strong> __________________________________________<br/>حيث أغفل الحكم الرد على ________________________________ رغم جوهريته في النزاع.</li>\n"
                        + "  <li><strong>السبب الثالث — الإخلال بحق الدفاع:</strong> _____________________________________________________________<br/>حيث التفتت المحكمة عن المستند/الدفع المقدم بجلسة ________________ دون بحث أو رد.</li>\n"
                        + "</ol>\n"

                        + "<h2 class='section-title'>ثالثاً: الطلبات الختامية</h2>\n"
                        + "<p>يلتمس المستأنف من عدالة المحكمة الموقرة الحكم بالآتي:</p>\n"
                        + "<ol>\n"
                        + "  <li><strong>شكلاً:</strong> بقبول الاستئناف شكلاً لتقديمه في الميعاد القانوني واستيفائه أوضاعه.</li>\n"
                        + "  <li><strong>موضوعاً:</strong> بإلغاء الحكم المستأنف والقضاء مجدداً بـ ________________________________________________.</li>\n"
                        + "  <li>بإلزام المستأنف ضده بالمصاريف القضائية وأتعاب المحاماة عن درجتي التقاضي.</li>\n"
                        + "</ol>\n"

                        + "<p class='declaration'>مع حفظ كافة حقوق المستأنف الأخرى، وتفضلوا بقبول وافر الاحترام.</p>\n"

                        + "<div class='signatures'>\n"
                        + "  <div><span class='sig-name'>وكيل المستأنف (المحامي)</span><br/>"
                        + "<span class='sig-line'>الاسم: ${lawyerName}</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع: ........................</span></div>\n"
                        + "</div>";
            }
            // Request to a court's enforcement office to enforce a judgment. It holds the
            // addressee, the requester and the lawyer, the party to be enforced against, a table
            // for the enforceable judgment, a list of enforcement steps, an attachments note and
            // the lawyer's signature. It reads courtName, clientName, clientAddress, lawyerName,
            // opponentNames, opponentAddress, caseNumber, caseYear and claimAmount.
            case EXECUTION_REQUEST -> {
                // claimAmount prints as the adjudged sum, followed by fixed text adding costs and
                // interest; nothing computes those extras. The judgment date, the date of the
                // enforcement formula and the ruling text are blank lines, and no date token is
                // used. courtName appears in both the addressee line and the judgment row.
                body = ""
                        + "<h1 class='doc-title'>طلب تنفيذ حكم قضائي</h1>\n"
                        + "<p class='doc-intro'>إلى السيد الأستاذ/ مدير إدارة التنفيذ بمحكمة <strong>${courtName}</strong> الموقر — تحية طيبة وبعد،،</p>\n"
                        + "<p class='doc-intro'>مقدمه لسيادتكم طالب التنفيذ: السيد/ <strong>${clientName}</strong>، المقيم في: ${clientAddress}، ووكيله الأستاذ المحامي/ <strong>${lawyerName}</strong>.</p>\n"
                        + "<p class='doc-intro'>ضـد المنفذ ضده: السيد/ <strong>${opponentNames}</strong>، المقيم في: ${opponentAddress}.</p>\n"

                        + "<h2 class='section-title'>أولاً: بيانات السند التنفيذي</h2>\n"
                        + "<div class='info-table-container'>\n"
                        + "  <table class='info-table'>\n"
                        + "    <tr><th>البيان</th><th>التفاصيل</th></tr>\n"
                        + "    <tr><td class='info-lbl'>الدعوى الصادر فيها الحكم</td><td>رقم <strong>${caseNumber}</strong> لسنة <strong>${caseYear}</strong> — ${courtName}</td></tr>\n"
                        + "    <tr><td class='info-lbl'>تاريخ صدور الحكم</td><td>________________</td></tr>\n"
                        + "    <tr><td class='info-lbl'>تاريخ تذييله بالصيغة التنفيذية</td><td>________________</td></tr>\n"
                        + "    <tr><td class='info-lbl'>منطوق الحكم</td><td>________________________________________________</td></tr>\n"
                        + "    <tr><td class='info-lbl'>المبلغ المحكوم به</td><td><strong>${claimAmount}</strong> بالإضافة إلى المصاريف والفوائد القانونية</td></tr>\n"
                        + "  </table>\n"
                        + "</div>\n"

                        + "<h2 class='section-title'>ثانياً: الإجراءات المطلوب اتخاذها</h2>\n"
                        + "<p>يلتمس طالب التنفيذ من سيادتكم التكرم باتخاذ الإجراءات التنفيذية اللازمة ضد المنفذ ضده لاستيفاء المبالغ المحكوم بها، وذلك على النحو التالي:</p>\n"
                        + "<ol>\n"
                        + "  <li>إعلان المنفذ ضده بالسند التنفيذي والتنبيه عليه بالوفاء خلال المهلة القانونية.</li>\n"
                        + "  <li>توقيع الحجز التحفظي والتنفيذي على أموال المنفذ ضده المنقولة والعقارية وحساباته البنكية في حدود الدين.</li>\n"
                        + "  <li>بيع المحجوزات بالمزاد العلني وفق الإجراءات المقررة قانوناً واستيفاء الدين من حصيلته.</li>\n"
                        + "  <li>اتخاذ كافة التدابير القانونية اللازمة لإتمام التنفيذ الجبري حتى تمام الاستيفاء.</li>\n"
                        + "</ol>\n"

                        + "<p class='declaration'>مرفق طيه: أصل السند التنفيذي + صورة التوكيل + صورة إثبات شخصية طالب التنفيذ.<br/>وتفضلوا بقبول وافر الاحترام والتقدير.</p>\n"

                        + "<div class='signatures'>\n"
                        + "  <div><span class='sig-name'>مقدمه لسيادتكم (وكيل طالب التنفيذ)</span><br/>"
                        + "<span class='sig-line'>الاسم: ${lawyerName}</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع: ........................</span></div>\n"
                        + "</div>";
            }
            // Acknowledgment of debt and promise to pay, in the debtor's first person. It holds
            // the debtor's details, the acknowledged sum, a three-instalment schedule, terms, and
            // signatures for the debtor and two witnesses. It reads clientName, clientNationalId,
            // clientPhone, clientAddress, claimAmount, opponentNames, caseSubject, currentDate and
            // currentDateHijri.
            case DEBT_ACKNOWLEDGMENT -> {
                // Here clientName is the debtor who signs and opponentNames is the creditor, while
                // caseSubject prints as what the debt is owed for. The instalment rows are all
                // blank lines, so the schedule is never split out of claimAmount. The amount in
                // words and the competent court are also left for handwriting.
                body = ""
                        + "<h1 class='doc-title'>إقرار بمديونية والتزام بالسداد</h1>\n"
                        + "<p class='doc-intro'>أنا الموقع أدناه، بكامل أهليتي القانونية والشرعية، أُقر وأعترف طوعاً واختياراً دون إكراه أو ضغط من أحد بما يلي:</p>\n"

                        + "<h2 class='section-title'>أولاً: بيانات المُقِر (المدين)</h2>\n"
                        + "<div class='info-table-container'>\n"
                        + "  <table class='info-table'>\n"
                        + "    <tr><th>البيان</th><th>التفاصيل</th><th>البيان</th><th>التفاصيل</th></tr>\n"
                        + "    <tr><td class='info-lbl'>الاسم</td><td><strong>${clientName}</strong></td><td class='info-lbl'>رقم الهوية</td><td><strong>${clientNationalId}</strong></td></tr>\n"
                        + "    <tr><td class='info-lbl'>الهاتف</td><td>${clientPhone}</td><td class='info-lbl'>العنوان</td><td>${clientAddress}</td></tr>\n"
                        + "  </table>\n"
                        + "</div>\n"

                        + "<h2 class='section-title'>ثانياً: موضوع الإقرار</h2>\n"
                        + "<p>أُقر بأن ذمتي المالية مشغولة بمبلغ وقدره <strong>${claimAmount}</strong> (________________________ فقط لا غير) لصالح السيد/ <strong>${opponentNames}</strong>، وذلك مقابل <strong>${caseSubject}</strong>، وأن هذا المبلغ حال الأداء ومستحق السداد.</p>\n"

                        + "<h2 class='section-title'>ثالثاً: جدول السداد المتفق عليه</h2>\n"
                        + "<div class='info-table-container'>\n"
                        + "  <table class='info-table'>\n"
                        + "    <tr><th>القسط</th><th>ميعاد الاستحقاق</th><th>المبلغ</th></tr>\n"
                        + "    <tr><td>القسط الأول</td><td>________________</td><td>________________</td></tr>\n"
                        + "    <tr><td>القسط الثاني</td><td>________________</td><td>________________</td></tr>\n"
                        + "    <tr><td>القسط الأخير</td><td>________________</td><td>________________</td></tr>\n"
                        + "  </table>\n"
                        + "</div>\n"

                        + "<h2 class='section-title'>رابعاً: الشروط والأحكام</h2>\n"
                        + "<ol>\n"
                        + "  <li>أتعهد بسداد الأقساط في مواعيدها دون تأخير، ويُعتبر التأخر عن أي قسط إخلالاً يستوجب حلول باقي الأقساط دفعة واحدة.</li>\n"
                        + "  <li>أتعهد بإخطار الدائن كتابياً بأي تغيير في عنواني أو بيانات التواصل خلال أسبوع من حدوثه.</li>\n"
                        + "  <li>يُعد هذا الإقرار سنداً صحيحاً لإثبات المديونية، ولا يخل بأي ضمانات أو سندات أخرى بيد الدائن.</li>\n"
                        + "  <li>تختص محكمة ________________ بنظر أي نزاع ينشأ عن هذا الإقرار.</li>\n"
                        + "</ol>\n"

                        + "<p class='declaration'>وهذا إقرار مني بذلك حُرر بتاريخ ${currentDate} الموافق ${currentDateHijri}، وأنا مسؤول عنه مسؤولية كاملة.</p>\n"

                        + "<div class='signatures'>\n"
                        + "  <div><span class='sig-name'>توقيع المُقِر</span><br/>"
                        + "<span class='sig-line'>الاسم: ${clientName}</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع: ........................</span></div>\n"
                        + "  <div><span class='sig-name'>توقيع الشاهد الأول</span><br/>"
                        + "<span class='sig-line'>الاسم: ........................</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع: ........................</span></div>\n"
                        + "  <div><span class='sig-name'>توقيع الشاهد الثاني</span><br/>"
                        + "<span class='sig-line'>الاسم: ........................</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع: ........................</span></div>\n"
                        + "</div>";
            }
            // Trust receipt in which the signer confirms holding a sum in trust, to deliver to a
            // person left blank. It has an opening statement, the recipient's details, the
            // undertaking, and signatures for the recipient and one witness. It reads
            // opponentNames, claimAmount, clientName, clientNationalId, clientPhone,
            // clientAddress, currentDate and currentDateHijri.
            case TRUST_RECEIPT -> {
                // clientName is the person who received and holds the money, and opponentNames is
                // the person who handed it over. claimAmount and currentDate each appear twice,
                // once in the text and once in the table, so one entry in data fills both places.
                // The undertaking's reference to a statute article is fixed text that data never
                // touches.
                body = ""
                        + "<h1 class='doc-title'>إيصال أمانة</h1>\n"
                        + "<p class='doc-intro'>استلمت أنا الموقع أدناه من السيد/ <strong>${opponentNames}</strong> مبلغاً وقدره <strong>${claimAmount}</strong> (________________________ فقط لا غير)، وذلك على سبيل الأمانة لتوصيله وتسليمه إلى السيد/ ________________________ المقيم في ________________________.</p>\n"

                        + "<h2 class='section-title'>بيانات مستلم المبلغ (المُقِر)</h2>\n"
                        + "<div class='info-table-container'>\n"
                        + "  <table class='info-table'>\n"
                        + "    <tr><th>البيان</th><th>التفاصيل</th><th>البيان</th><th>التفاصيل</th></tr>\n"
                        + "    <tr><td class='info-lbl'>الاسم</td><td><strong>${clientName}</strong></td><td class='info-lbl'>رقم الهوية</td><td><strong>${clientNationalId}</strong></td></tr>\n"
                        + "    <tr><td class='info-lbl'>الهاتف</td><td>${clientPhone}</td><td class='info-lbl'>العنوان</td><td>${clientAddress}</td></tr>\n"
                        + "    <tr><td class='info-lbl'>المبلغ المستلم</td><td><strong>${claimAmount}</strong></td><td class='info-lbl'>تاريخ الاستلام</td><td>${currentDate}</td></tr>\n"
                        + "  </table>\n"
                        + "</div>\n"

                        + "<h2 class='section-title'>التعهد والالتزام</h2>\n"
                        + "<p>أتعهد بتسليم المبلغ المذكور كاملاً إلى من عُيّن له الاستلام فور طلبه، وأقر بأن المبلغ أمانة في ذمتي لا يحق لي التصرف فيه بأي وجه، وأن امتناعي عن رده عند الطلب يُعد تبديداً وخيانة للأمانة أتحمل عنه المسؤولية الجنائية والمدنية المقررة قانوناً، ومنها العقوبة المنصوص عليها في المادة (341) من قانون العقوبات.</p>\n"

                        + "<p class='declaration'>وهذا إيصال مني بذلك حُرر بتاريخ ${currentDate} الموافق ${currentDateHijri}، والله على ما أقول شهيد.</p>\n"

                        + "<div class='signatures'>\n"
                        + "  <div><span class='sig-name'>توقيع المستلم (المُقِر)</span><br/>"
                        + "<span class='sig-line'>الاسم: ${clientName}</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع والبصمة: ........................</span></div>\n"
                        + "  <div><span class='sig-name'>توقيع الشاهد</span><br/>"
                        + "<span class='sig-line'>الاسم: ........................</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع: ........................</span></div>\n"
                        + "</div>";
            }
            // Record of documents handed from the client to the lawyer. It has a date line, a
            // two-party table, the case reference, a four-row document list, obligations and two
            // signature blocks. It reads currentDate, currentDateHijri, clientName, clientPhone,
            // clientAddress, lawyerName, officeName, caseNumber, caseYear, caseSubject and
            // courtName.
            case HANDOVER_MINUTES -> {
                // The client is always the handing party and the lawyer the receiving one. The
                // receiving column has no phone or address keys of its own, so officeName fills
                // both of those cells. The document rows are blank, and each follows the five-cell
                // header; adding a row means copying that pattern so the columns stay aligned.
                body = ""
                        + "<h1 class='doc-title'>محضر استلام وتسليم مستندات</h1>\n"
                        + "<p class='doc-intro'>إنه في يوم <strong>${currentDate}</strong> الموافق <strong>${currentDateHijri}</strong>، تم تحرير هذا المحضر بين كل من:</p>\n"

                        + "<div class='info-table-container'>\n"
                        + "  <table class='info-table'>\n"
                        + "    <tr><th>البيان</th><th>الطرف المُسلِّم</th><th>الطرف المستلِم</th></tr>\n"
                        + "    <tr><td class='info-lbl'>الاسم</td><td><strong>${clientName}</strong></td><td><strong>${lawyerName}</strong></td></tr>\n"
                        + "    <tr><td class='info-lbl'>الهاتف</td><td>${clientPhone}</td><td>${officeName}</td></tr>\n"
                        + "    <tr><td class='info-lbl'>العنوان</td><td>${clientAddress}</td><td>${officeName}</td></tr>\n"
                        + "  </table>\n"
                        + "</div>\n"

                        + "<p>وذلك بمناسبة القضية رقم <strong>${caseNumber}</strong> لسنة <strong>${caseYear}</strong> بموضوع <strong>${caseSubject}</strong> أمام <strong>${courtName}</strong>.</p>\n"

                        + "<h2 class='section-title'>أولاً: المستندات المسلَّمة</h2>\n"
                        + "<p>استلم الطرف المستلِم من الطرف المُسلِّم المستندات التالية بحالتها المبينة قرين كل منها:</p>\n"

                        + "<div class='info-table-container'>\n"
                        + "  <table class='info-table'>\n"
                        + "    <tr><th>م</th><th>بيان المستند</th><th>عدد الأوراق</th><th>أصل / صورة</th><th>ملاحظات</th></tr>\n"
                        + "    <tr><td>1</td><td>________________</td><td>____</td><td>____</td><td>________________</td></tr>\n"
                        + "    <tr><td>2</td><td>________________</td><td>____</td><td>____</td><td>________________</td></tr>\n"
                        + "    <tr><td>3</td><td>________________</td><td>____</td><td>____</td><td>________________</td></tr>\n"
                        + "    <tr><td>4</td><td>________________</td><td>____</td><td>____</td><td>________________</td></tr>\n"
                        + "  </table>\n"
                        + "</div>\n"

                        + "<h2 class='section-title'>ثانياً: الأحكام والالتزامات</h2>\n"
                        + "<ol>\n"
                        + "  <li>يقر الطرف المستلِم باستلام المستندات المبينة أعلاه، ويلتزم بالمحافظة عليها واستخدامها في الغرض المخصص لها فقط.</li>\n"
                        + "  <li>يلتزم المستلِم برد أصول المستندات إلى المُسلِّم فور انتهاء الغرض منها أو عند الطلب.</li>\n"
                        + "  <li>أي مستندات إضافية تُسلَّم لاحقاً تُضاف بملحق يُوقَّع من الطرفين ويُعتبر جزءاً من هذا المحضر.</li>\n"
                        + "</ol>\n"

                        + "<p class='declaration'>حُرر هذا المحضر من نسختين أصليتين بيد كل طرف نسخة للعمل بموجبها.</p>\n"

                        + "<div class='signatures'>\n"
                        + "  <div><span class='sig-name'>توقيع الطرف المُسلِّم</span><br/>"
                        + "<span class='sig-line'>الاسم: ${clientName}</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع: ........................</span></div>\n"
                        + "  <div><span class='sig-name'>توقيع الطرف المستلِم</span><br/>"
                        + "<span class='sig-line'>الاسم: ${lawyerName}</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع: ........................</span></div>\n"
                        + "</div>";
            }
            // Formal letter from the lawyer for the client. It has a table with the date,
            // addressee and subject, a body referring to the case with three blank points, a reply
            // deadline in days left blank, and a signature block. It reads currentDate,
            // currentDateHijri, caseSubject, clientName, clientPhone, caseNumber, caseYear,
            // caseType, courtName and lawyerName.
            case GENERAL_LETTER -> {
                // caseSubject is used as the letter's subject line. The office line under the
                // signature is fixed text rather than ${officeName}, so it stays the same whatever
                // data holds, unlike the officeName token that other kinds use. The addressee is a
                // blank line, never a token.
                body = ""
                        + "<h1 class='doc-title'>خطاب رسمي</h1>\n"

                        + "<div class='info-table-container'>\n"
                        + "  <table class='info-table'>\n"
                        + "    <tr><td class='info-lbl'>التاريخ</td><td><strong>${currentDate}</strong> الموافق ${currentDateHijri}</td></tr>\n"
                        + "    <tr><td class='info-lbl'>إلى السيد / الجهة</td><td><strong>________________________</strong> المحترم</td></tr>\n"
                        + "    <tr><td class='info-lbl'>الموضوع</td><td><strong>${caseSubject}</strong></td></tr>\n"
                        + "  </table>\n"
                        + "</div>\n"

                        + "<p class='doc-intro'>تحية طيبة وبعد،،</p>\n"
                        + "<div class='letter-body'>\n"
                        + "  <p>بالإشارة إلى الموضوع أعلاه، وبصفتنا وكلاء عن السيد/ <strong>${clientName}</strong> (هاتف: ${clientPhone}) بموجب القضية رقم <strong>${caseNumber}</strong> لسنة <strong>${caseYear}</strong> (النوع: ${caseType} — المحكمة: ${courtName})، نود إحاطتكم علماً بما يلي:</p>\n"
                        + "  <ol>\n"
                        + "    <li>__________________________________________________________________________________.</li>\n"
                        + "    <li>__________________________________________________________________________________.</li>\n"
                        + "    <li>__________________________________________________________________________________.</li>\n"
                        + "  </ol>\n"
                        + "  <p>وعليه نرجو من سيادتكم التكرم باتخاذ اللازم، وإفادتنا كتابياً خلال مدة أقصاها (___) يوماً من تاريخه.</p>\n"
                        + "  <p>شاكرين ومقدرين لكم حسن تعاونكم الدائم.</p>\n"
                        + "</div>\n"

                        + "<p class='declaration'>وتفضلوا بقبول خالص الاحترام والتقدير،،</p>\n"

                        + "<div class='signatures'>\n"
                        + "  <div><span class='sig-name'>مقدمه لسيادتكم</span><br/>"
                        + "<span class='sig-line'>الأستاذ المحامي: <strong>${lawyerName}</strong></span><br/>"
                        + "<span class='sig-line'>عن مكتب ExampleLaw للمحاماة</span><br/><br/>"
                        + "<span class='sig-line'>التوقيع والختم: ........................</span></div>\n"
                        + "</div>";
            }
            // Any kind without its own case lands here and leaves body empty. It still gets a
            // titled wrapper and the substitution pass, so a DocumentKind constant added without a
            // case renders as a blank page instead of raising an error.
            default -> {
            }
        }

        // Wrapping comes before substitution, so the single substitutePlaceholders call receives
        // the whole page built by buildHtmlDocument, not just the body. For example, for
        // TRUST_RECEIPT with no custom template, the wrapped page with the receipt body, including
        // both claimAmount tokens, is passed in this one call with data.
        return substitutePlaceholders(buildHtmlDocument(title, body), data);
    }

}
