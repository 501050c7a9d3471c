/*
 * Turns a diagnostic trouble code string into a DtcInfo record holding a Russian title, system,
 * cause, diagnosis hint, Priority, average cost and labour minutes. A single entry point, info,
 * uppercases the code and looks it up in the exact-match table KNOWN. If the code is not in the
 * table, it falls through an ordered chain of prefix tests. Each of those builds a generic entry
 * with the code embedded in its title. No state changes after KNOWN is built, so results depend
 * only on the input string.
 */
package com.norrador.elmscan.data

import com.norrador.elmscan.domain.Priority

/**
 * As a Kotlin object it has a single instance. KNOWN is initialised when DtcDictionary is first
 * accessed, so it is ready before the first info call runs its body. The table is a read-only Map
 * built with mapOf, and no member writes to it afterwards, so every caller reads the same
 * contents.
 */
object DtcDictionary {

    /**
     * Never returns null. Every string either hits KNOWN or reaches one of the when branches, and
     * else catches everything the prefixes miss. A table hit returns the same DtcInfo instance on
     * every call, while a fallback branch constructs a new one each time. Input is not trimmed, so
     * " P0300" with a leading space matches neither a key nor any prefix and gets the else entry.
     */
    fun info(code: String): DtcInfo {
        // Kotlin's uppercase() is locale-invariant, so "p0171" becomes "P0171" on any device
        // language. All KNOWN keys and every prefix below are uppercase. Without this step,
        // lowercase input would miss the table and every branch and always land in else.
        val normalized = code.uppercase()
        // Exact matches win over prefixes. "P0301" returns the cylinder-1 table entry, while
        // "P0305", which is absent from KNOWN, drops into the P030 branch. The when tests branches
        // top to bottom and takes the first match, so branch order decides which text a code gets
        // wherever prefixes overlap.
        return KNOWN[normalized] ?: when {
            // Misfire fallback for P030x codes missing from the table, such as "P0306" or "P0308".
            // It uses HIGH, 2400 and 40 minutes, the same values as the P0300–P0304 entries. Only
            // the P030 prefix is covered here. "P0351" to "P0354" are table entries, but "P0355"
            // starts with neither P030 nor P01, P02 or P04, so it reaches else.
            normalized.startsWith("P030") -> DtcInfo(
                title = "Пропуски зажигания ($normalized)",
                system = "Зажигание",
                cause = "Вероятная причина: изношенная свеча или катушка.",
                diagnosis = "Проверить свечи и катушки, сбросить адаптации.",
                severity = Priority.HIGH,
                avgCostRub = 2400,
                laborMinutes = 40,
            )
            // Must stay ahead of the broader P01 branch. "P0137" matches both P013 and P01, and
            // only this order gives it the oxygen-sensor text with MEDIUM, 4200 and 50 minutes
            // instead of the generic engine entry. P0130, P0135 and P0141 are table entries, so
            // they never get here. P0135 therefore keeps its HIGH priority and 4500 cost.
            normalized.startsWith("P013") ||
                normalized.startsWith("P014") ||
                normalized.startsWith("P015") ||
                normalized.startsWith("P016") -> DtcInfo(
                title = "Неисправность лямбда-зонда ($normalized)",
                system = "Лямбда-зонды",
                cause = "Дрейф показаний или неисправность нагревателя.",
                diagnosis = "Проверить проводку, при дрейфе заменить датчик.",
                severity = Priority.MEDIUM,
                avgCostRub = 4200,
                laborMinutes = 50,
            )
            // Catches the remaining P01xx codes once the oxygen-sensor prefixes have been checked,
            // for example "P0105", "P0110" or "P0199". These get the generic engine-control text
            // with MEDIUM, 2500 and 45 minutes. Table entries such as P0100, P0115, P0128 and
            // P0171 are answered by the lookup before the when runs.
            normalized.startsWith("P01") -> DtcInfo(
                title = "Ошибка управления двигателем ($normalized)",
                system = "ЭБУ двигателя",
                cause = "Значение параметра вне расчётного диапазона.",
                diagnosis = "Считать параметры в реальном времени и проверить связанный узел.",
                severity = Priority.MEDIUM,
                avgCostRub = 2500,
                laborMinutes = 45,
            )
            // P02xx fallback: "P0201" gets the fuel-delivery entry with MEDIUM, 3200 and 60
            // minutes. No KNOWN key starts with P02, so every P02 code is answered by this branch.
            normalized.startsWith("P02") -> DtcInfo(
                title = "Ошибка подачи топлива ($normalized)",
                system = "Топливная система",
                cause = "Отклонение корректур или давления топлива.",
                diagnosis = "Проверить топливный насос, форсунки и фильтр.",
                severity = Priority.MEDIUM,
                avgCostRub = 3200,
                laborMinutes = 60,
            )
            // P04xx fallback with INFO priority, 2200 and 40 minutes. The table entries P0401,
            // P0420, P0430, P0440 and P0455 take precedence. So "P0420" comes back HIGH with 18000
            // and 120 minutes, while "P0421" lands here as INFO. P00, P03 outside P030, P05 and
            // higher P0 groups have no prefix branch, so they fall to else unless listed in KNOWN.
            normalized.startsWith("P04") -> DtcInfo(
                title = "Ошибка экологии ($normalized)",
                system = "Контрольные датчики",
                cause = "Нарушение в системе улавливания паров или катализаторе.",
                diagnosis = "Проверить EVAP и катализатор.",
                severity = Priority.INFO,
                avgCostRub = 2200,
                laborMinutes = 40,
            )
            // Tests only the first character, so any code starting with U gets this
            // bus-communication entry with MEDIUM, 1800 and 40 minutes, whatever its digits. KNOWN
            // holds no U codes, so nothing overrides it. Its system label is the same
            // body-electronics string the C branch and B branch use.
            normalized.startsWith("U") -> DtcInfo(
                title = "Ошибка обмена данными ($normalized)",
                system = "Аппаратура кузова",
                cause = "Потеря связи с блоком управления.",
                diagnosis = "Проверить проводку шины и разъёмы блоков.",
                severity = Priority.MEDIUM,
                avgCostRub = 1800,
                laborMinutes = 40,
            )
            // Chassis fallback on a leading C: "C0035" gets MEDIUM, 2400 and 45 minutes, with the
            // code shown in the title. Like the U branch and B branch, it ignores everything after
            // the first letter, and the table has no C entries.
            normalized.startsWith("C") -> DtcInfo(
                title = "Ошибка шасси ($normalized)",
                system = "Аппаратура кузова",
                cause = "Неисправность исполнительного механизма.",
                diagnosis = "Проверить исполнительные узлы и проводку.",
                severity = Priority.MEDIUM,
                avgCostRub = 2400,
                laborMinutes = 45,
            )
            // Body fallback on a leading B, with INFO priority, 1500 and 30 minutes. Anything
            // matching no prefix, such as "P1000", "P0600" or a string starting with another
            // letter, reaches else. That entry uses MEDIUM, 2000 and 40 minutes and says the code
            // needs the make and protocol to be decoded.
            normalized.startsWith("B") -> DtcInfo(
                title = "Ошибка кузова ($normalized)",
                system = "Аппаратура кузова",
                cause = "Неисправность бортовой аппаратуры.",
                diagnosis = "Проверить соответствующий блок и проводку.",
                severity = Priority.INFO,
                avgCostRub = 1500,
                laborMinutes = 30,
            )
            else -> DtcInfo(
                title = "Код неисправности $normalized",
                system = "ЭБУ двигателя",
                cause = "Расшифровка кода требует уточнения марки и протокола.",
                diagnosis = "Сверить код с документацией производителя и проверить параметры.",
                severity = Priority.MEDIUM,
                avgCostRub = 2000,
                laborMinutes = 40,
            )
        }
    }

    // Описания известных кодов.
    private val KNOWN: Map<String, DtcInfo> = mapOf(
        "P0300" to DtcInfo(
            title = "Случайные пропуски зажигания",
            system = "Зажигание",
            cause = "Вероятная причина: изношенные свечи или катушки.",
            diagnosis = "Заменить свечи, проверить катушки, сбросить адаптации.",
            severity = Priority.HIGH,
            avgCostRub = 2400,
            laborMinutes = 40,
        ),
        "P0301" to DtcInfo(
            title = "Пропуски в 1-м цилиндре",
            system = "Зажигание",
            cause = "Вероятная причина: изношенная свеча 1-го цилиндра.",
            diagnosis = "Заменить комплект свечей, сбросить адаптации.",
            severity = Priority.HIGH,
            avgCostRub = 2400,
            laborMinutes = 40,
        ),
        "P0302" to DtcInfo(
            title = "Пропуски во 2-м цилиндре",
            system = "Зажигание",
            cause = "Вероятная причина: изношенная свеча 2-го цилиндра.",
            diagnosis = "Заменить комплект свечей, сбросить адаптации.",
            severity = Priority.HIGH,
            avgCostRub = 2400,
            laborMinutes = 40,
        ),
        "P0303" to DtcInfo(
            title = "Пропуски в 3-м цилиндре",
            system = "Зажигание",
            cause = "Вероятная причина: изношенная свеча. Заменить комплект, затем сбросить адаптации.",
            diagnosis = "Заменить комплект свечей, затем сбросить адаптации.",
            severity = Priority.HIGH,
            avgCostRub = 2400,
            laborMinutes = 40,
        ),
        "P0304" to DtcInfo(
            title = "Пропуски в 4-м цилиндре",
            system = "Зажигание",
            cause = "Вероятная причина: изношенная свеча 4-го цилиндра.",
            diagnosis = "Заменить комплект свечей, сбросить адаптации.",
            severity = Priority.HIGH,
            avgCostRub = 2400,
            laborMinutes = 40,
        ),
        "P0351" to DtcInfo(
            title = "Катушка зажигания A — неисправность цепи",
            system = "Зажигание",
            cause = "Обрыв или короткое замыкание в цепи катушки.",
            diagnosis = "Проверить проводку и разъём, при необходимости заменить катушку.",
            severity = Priority.HIGH,
            avgCostRub = 3900,
            laborMinutes = 60,
        ),
        "P0352" to DtcInfo(
            title = "Катушка зажигания B — неисправность цепи",
            system = "Зажигание",
            cause = "Обрыв или короткое замыкание в цепи катушки.",
            diagnosis = "Проверить проводку и разъём, при необходимости заменить катушку.",
            severity = Priority.HIGH,
            avgCostRub = 3900,
            laborMinutes = 60,
        ),
        "P0353" to DtcInfo(
            title = "Катушка зажигания C — неисправность цепи",
            system = "Зажигание",
            cause = "Обрыв или короткое замыкание в цепи катушки.",
            diagnosis = "Проверить проводку и разъём, при необходимости заменить катушку.",
            severity = Priority.HIGH,
            avgCostRub = 3900,
            laborMinutes = 60,
        ),
        "P0354" to DtcInfo(
            title = "Катушка зажигания D — неисправность цепи",
            system = "Зажигание",
            cause = "Обрыв или короткое замыкание в цепи катушки.",
            diagnosis = "Проверить проводку и разъём, при необходимости заменить катушку.",
            severity = Priority.HIGH,
            avgCostRub = 3900,
            laborMinutes = 60,
        ),
        "P0171" to DtcInfo(
            title = "Бедная смесь, банк 1",
            system = "Топливная система",
            cause = "Подсос воздуха, забитая форсунка или слабый насос.",
            diagnosis = "Проверить герметичность впуска, давление топлива и лямбда-зонд.",
            severity = Priority.HIGH,
            avgCostRub = 3200,
            laborMinutes = 60,
        ),
        "P0172" to DtcInfo(
            title = "Богатая смесь, банк 1",
            system = "Топливная система",
            cause = "Избыточная подача топлива или неисправный датчик массы воздуха.",
            diagnosis = "Проверить форсунки, MAF и давление топлива.",
            severity = Priority.HIGH,
            avgCostRub = 3200,
            laborMinutes = 60,
        ),
        "P0174" to DtcInfo(
            title = "Бедная смесь, банк 2",
            system = "Топливная система",
            cause = "Подсос воздуха во впуске второго банка.",
            diagnosis = "Проверить герметичность впуска и лямбда-зонд банка 2.",
            severity = Priority.HIGH,
            avgCostRub = 3200,
            laborMinutes = 60,
        ),
        "P0175" to DtcInfo(
            title = "Богатая смесь, банк 2",
            system = "Топливная система",
            cause = "Избыточная подача топлива во втором банке.",
            diagnosis = "Проверить форсунки и давление топлива.",
            severity = Priority.HIGH,
            avgCostRub = 3200,
            laborMinutes = 60,
        ),
        "P0130" to DtcInfo(
            title = "Цепь лямбда-зонда 1, банк 1",
            system = "Лямбда-зонды",
            cause = "Сигнал датчика вне диапазона или медленная реакция.",
            diagnosis = "Проверить проводку и прогреть датчик, при дрейфе заменить.",
            severity = Priority.MEDIUM,
            avgCostRub = 4500,
            laborMinutes = 50,
        ),
        "P0135" to DtcInfo(
            title = "Нагреватель лямбда-зонда 1, банк 1",
            system = "Лямбда-зонды",
            cause = "Перегоревший нагреватель или обрыв цепи.",
            diagnosis = "Проверить питание и заменить лямбда-зонд.",
            severity = Priority.HIGH,
            avgCostRub = 4500,
            laborMinutes = 50,
        ),
        "P0141" to DtcInfo(
            title = "Нагреватель лямбда-зонда 2, банк 1",
            system = "Лямбда-зонды",
            cause = "Неисправность цепи нагревателя downstream-датчика.",
            diagnosis = "Проверить цепь и заменить датчик.",
            severity = Priority.MEDIUM,
            avgCostRub = 4200,
            laborMinutes = 50,
        ),
        "P0420" to DtcInfo(
            title = "Эффективность катализатора ниже нормы",
            system = "Контрольные датчики",
            cause = "Катализатор потерял эффективность из-за пропусков или топлива.",
            diagnosis = "Сначала устранить пропуски, затем проверить катализатор.",
            severity = Priority.HIGH,
            avgCostRub = 18000,
            laborMinutes = 120,
        ),
        "P0430" to DtcInfo(
            title = "Эффективность катализатора, банк 2",
            system = "Контрольные датчики",
            cause = "Деградация катализатора второго банка.",
            diagnosis = "Проверить лямбда-зонды и катализатор.",
            severity = Priority.HIGH,
            avgCostRub = 18000,
            laborMinutes = 120,
        ),
        "P0115" to DtcInfo(
            title = "Цепь датчика температуры охлаждения",
            system = "Охлаждение",
            cause = "Обрыв или короткое замыкание датчика.",
            diagnosis = "Проверить разъём и заменить датчик температуры.",
            severity = Priority.MEDIUM,
            avgCostRub = 1800,
            laborMinutes = 30,
        ),
        "P0118" to DtcInfo(
            title = "Датчик температуры ОЖ — высокий сигнал",
            system = "Охлаждение",
            cause = "Обрыв цепи или неисправный датчик.",
            diagnosis = "Проверить проводку, заменить датчик.",
            severity = Priority.MEDIUM,
            avgCostRub = 1800,
            laborMinutes = 30,
        ),
        "P0128" to DtcInfo(
            title = "Термостат — двигатель не прогревается",
            system = "Охлаждение",
            cause = "Термостат заклинил в открытом положении.",
            diagnosis = "Заменить термостат и охлаждающую жидкость.",
            severity = Priority.MEDIUM,
            avgCostRub = 3500,
            laborMinutes = 60,
        ),
        "P0100" to DtcInfo(
            title = "Неисправность цепи датчика MAF",
            system = "Впуск и наддув",
            cause = "Загрязнение или обрыв цепи датчика массы воздуха.",
            diagnosis = "Очистить или заменить MAF, проверить проводку.",
            severity = Priority.MEDIUM,
            avgCostRub = 4200,
            laborMinutes = 40,
        ),
        "P0101" to DtcInfo(
            title = "Диапазон датчика MAF",
            system = "Впуск и наддув",
            cause = "Загрязнённый датчик или подсос воздуха.",
            diagnosis = "Почистить MAF, проверить герметичность впуска.",
            severity = Priority.MEDIUM,
            avgCostRub = 2500,
            laborMinutes = 40,
        ),
        "P0102" to DtcInfo(
            title = "Низкий сигнал датчика MAF",
            system = "Впуск и наддув",
            cause = "Обрыв цепи или засорение датчика.",
            diagnosis = "Проверить проводку и заменить датчик.",
            severity = Priority.MEDIUM,
            avgCostRub = 4200,
            laborMinutes = 40,
        ),
        "P0113" to DtcInfo(
            title = "Высокий сигнал датчика температуры воздуха",
            system = "Впуск и наддув",
            cause = "Обрыв цепи датчика IAT.",
            diagnosis = "Проверить разъём, заменить датчик.",
            severity = Priority.INFO,
            avgCostRub = 1800,
            laborMinutes = 30,
        ),
        "P0120" to DtcInfo(
            title = "Неисправность датчика положения дросселя",
            system = "Впуск и наддув",
            cause = "Износ потенциометра или грязный контакт.",
            diagnosis = "Очистить дроссель, проверить датчик.",
            severity = Priority.MEDIUM,
            avgCostRub = 2800,
            laborMinutes = 40,
        ),
        "P0340" to DtcInfo(
            title = "Датчик фаз распредвала, цепь A",
            system = "Зажигание",
            cause = "Неправильные фазы газораспределения или обрыв датчика.",
            diagnosis = "Проверить ремень/цепь и датчик фаз.",
            severity = Priority.HIGH,
            avgCostRub = 6900,
            laborMinutes = 120,
        ),
        "P0440" to DtcInfo(
            title = "Система испарения топлива — утечка",
            system = "Контрольные датчики",
            cause = "Негерметичность системы EVAP.",
            diagnosis = "Проверить шланги, клапан и крышку бака.",
            severity = Priority.INFO,
            avgCostRub = 2200,
            laborMinutes = 40,
        ),
        "P0455" to DtcInfo(
            title = "EVAP — большая утечка",
            system = "Контрольные датчики",
            cause = "Снятая крышка бака или повреждённый шланг.",
            diagnosis = "Проверить крышку и шланги EVAP.",
            severity = Priority.INFO,
            avgCostRub = 1500,
            laborMinutes = 20,
        ),
        "P0500" to DtcInfo(
            title = "Датчик скорости автомобиля",
            system = "Аппаратура кузова",
            cause = "Неисправность датчика или проводки.",
            diagnosis = "Проверить датчик скорости и проводку.",
            severity = Priority.MEDIUM,
            avgCostRub = 2500,
            laborMinutes = 40,
        ),
        "P0562" to DtcInfo(
            title = "Низкое напряжение бортсети",
            system = "Электроника",
            cause = "Разряженный аккумулятор или неисправный генератор.",
            diagnosis = "Проверить аккумулятор и генератор.",
            severity = Priority.MEDIUM,
            avgCostRub = 4500,
            laborMinutes = 40,
        ),
        "P0563" to DtcInfo(
            title = "Высокое напряжение бортсети",
            system = "Электроника",
            cause = "Неисправный регулятор напряжения.",
            diagnosis = "Проверить генератор и регулятор.",
            severity = Priority.MEDIUM,
            avgCostRub = 4500,
            laborMinutes = 40,
        ),
        "P0016" to DtcInfo(
            title = "Расхождение фаз коленвала и распредвала",
            system = "Зажигание",
            cause = "Смещение ремня/цепи ГРМ.",
            diagnosis = "Проверить метки ГРМ и натяжитель.",
            severity = Priority.HIGH,
            avgCostRub = 12000,
            laborMinutes = 180,
        ),
        "P0401" to DtcInfo(
            title = "Недостаточная рециркуляция выхлопных газов",
            system = "Впуск и наддув",
            cause = "Засорённый клапан EGR или каналы.",
            diagnosis = "Очистить клапан EGR и каналы.",
            severity = Priority.MEDIUM,
            avgCostRub = 3200,
            laborMinutes = 60,
        ),
    )
}
