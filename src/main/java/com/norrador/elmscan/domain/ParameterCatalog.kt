/*
 * Holds a fixed catalog of OBD parameter definitions, demo readings, and two conversions: from a
 * module's raw hex reply to a number, and from a number to screen text. PARAMETERS is the one
 * source list. GROUPS and KEY_MAP are built from it when the object first initializes, so an entry
 * added to the list shows up in both. A reply string goes through decode, which picks a formula by
 * parameter code and applies it to the first one or two bytes. Its Double result then goes to
 * displayValue, which rounds or formats it using the entry's digits and unit. DEMO_VALUES holds
 * numbers under the same keys as PARAMETERS.
 */
package com.norrador.elmscan.domain

import java.util.Locale
import kotlin.math.roundToInt

/**
 * Каталог известных OBD-параметров с порогами и расшифровкой байтов.
 */
object ParameterCatalog {

    /** Системы автомобиля, в которых распределены PID. */
    val SYSTEM_NAMES = listOf(
        "ЭБУ двигателя",
        "Топливная система",
        "Лямбда-зонды",
        "Зажигание",
        "Охлаждение",
        "Впуск и наддув",
        "Контрольные датчики",
        "Аппаратура кузова"
    )

    /**
     * The order of this list sets the order of GROUPS and of any iteration over the catalog. The
     * key field is what KEY_MAP, DEMO_VALUES, decode and displayValue match on, so keys must stay
     * unique. The pid field is not unique: "14" and "14T" both carry "0114". Three entries
     * ("BATT", "CAT", "BODY") have a null pid. A null threshold means that bound is not set for
     * the entry. digits is read by displayValue: 0 gives a rounded integer, and any other count
     * gives that many decimals. Every unit here is non-blank.
     */
    val PARAMETERS: List<ParameterDef> = listOf(
        ParameterDef(
            key = "0C",
            name = "Обороты двигателя",
            label = "Обороты",
            unit = "об/мин",
            group = "Двигатель",
            min = 0.0,
            max = 8000.0,
            warnLow = null,
            warnHigh = 6500.0,
            critLow = null,
            critHigh = 7200.0,
            digits = 0,
            pid = "010C"
        ),
        ParameterDef(
            key = "04",
            name = "Расчётная нагрузка",
            label = "Нагрузка",
            unit = "%",
            group = "Двигатель",
            min = 0.0,
            max = 100.0,
            warnLow = null,
            warnHigh = 95.0,
            critLow = null,
            critHigh = null,
            digits = 0,
            pid = "0104"
        ),
        ParameterDef(
            key = "43",
            name = "Абсолютная нагрузка",
            label = "Абс. нагрузка",
            unit = "%",
            group = "Двигатель",
            min = 0.0,
            max = 100.0,
            warnLow = null,
            warnHigh = 95.0,
            critLow = null,
            critHigh = null,
            digits = 0,
            pid = "0143"
        ),
        ParameterDef(
            key = "0E",
            name = "Опережение зажигания",
            label = "Зажигание",
            unit = "°",
            group = "Двигатель",
            min = -30.0,
            max = 60.0,
            warnLow = -10.0,
            warnHigh = 45.0,
            critLow = null,
            critHigh = null,
            digits = 1,
            pid = "010E"
        ),
        ParameterDef(
            key = "0D",
            name = "Скорость автомобиля",
            label = "Скорость",
            unit = "км/ч",
            group = "Двигатель",
            min = 0.0,
            max = 260.0,
            warnLow = null,
            warnHigh = null,
            critLow = null,
            critHigh = null,
            digits = 0,
            pid = "010D"
        ),
        ParameterDef(
            key = "5C",
            name = "Температура моторного масла",
            label = "Масло",
            unit = "°C",
            group = "Двигатель",
            min = -40.0,
            max = 150.0,
            warnLow = null,
            warnHigh = 115.0,
            critLow = null,
            critHigh = 130.0,
            digits = 0,
            pid = "015C"
        ),
        ParameterDef(
            key = "MIS",
            name = "Пропуски зажигания (Mode 06)",
            label = "Пропуски",
            unit = "шт",
            group = "Двигатель",
            min = 0.0,
            max = 20.0,
            warnLow = null,
            warnHigh = 1.0,
            critLow = null,
            critHigh = 4.0,
            digits = 0,
            pid = "0600"
        ),
        ParameterDef(
            key = "DTCS",
            name = "Активные коды неисправностей",
            label = "Коды",
            unit = "шт",
            group = "Двигатель",
            min = 0.0,
            max = 40.0,
            warnLow = null,
            warnHigh = 0.0,
            critLow = null,
            critHigh = null,
            digits = 0,
            pid = "03"
        ),
        ParameterDef(
            key = "30",
            name = "Прогревы после удаления кодов",
            label = "Прогревы",
            unit = "шт",
            group = "Двигатель",
            min = 0.0,
            max = 200.0,
            warnLow = null,
            warnHigh = null,
            critLow = null,
            critHigh = null,
            digits = 0,
            pid = "0130"
        ),
        ParameterDef(
            key = "31",
            name = "Пробег после удаления кодов",
            label = "Пробег",
            unit = "км",
            group = "Двигатель",
            min = 0.0,
            max = 200000.0,
            warnLow = null,
            warnHigh = null,
            critLow = null,
            critHigh = null,
            digits = 0,
            pid = "0131"
        ),
        ParameterDef(
            key = "06",
            name = "Краткосрочная коррекция, банк 1",
            label = "STFT 1",
            unit = "%",
            group = "Топливо",
            min = -30.0,
            max = 30.0,
            warnLow = -10.0,
            warnHigh = 10.0,
            critLow = -20.0,
            critHigh = 20.0,
            digits = 1,
            pid = "0106"
        ),
        ParameterDef(
            key = "07",
            name = "Долговременная коррекция, банк 1",
            label = "LTFT 1",
            unit = "%",
            group = "Топливо",
            min = -30.0,
            max = 30.0,
            warnLow = -10.0,
            warnHigh = 10.0,
            critLow = -20.0,
            critHigh = 20.0,
            digits = 1,
            pid = "0107"
        ),
        ParameterDef(
            key = "08",
            name = "Краткосрочная коррекция, банк 2",
            label = "STFT 2",
            unit = "%",
            group = "Топливо",
            min = -30.0,
            max = 30.0,
            warnLow = -10.0,
            warnHigh = 10.0,
            critLow = -20.0,
            critHigh = 20.0,
            digits = 1,
            pid = "0108"
        ),
        ParameterDef(
            key = "09",
            name = "Долговременная коррекция, банк 2",
            label = "LTFT 2",
            unit = "%",
            group = "Топливо",
            min = -30.0,
            max = 30.0,
            warnLow = -10.0,
            warnHigh = 10.0,
            critLow = -20.0,
            critHigh = 20.0,
            digits = 1,
            pid = "0109"
        ),
        ParameterDef(
            key = "0A",
            name = "Давление топлива",
            label = "Давл. топл.",
            unit = "кПа",
            group = "Топливо",
            min = 0.0,
            max = 700.0,
            warnLow = 200.0,
            warnHigh = 600.0,
            critLow = null,
            critHigh = null,
            digits = 0,
            pid = "010A"
        ),
        ParameterDef(
            key = "22",
            name = "Давление в топливной рампе",
            label = "Рампа",
            unit = "кПа",
            group = "Топливо",
            min = 0.0,
            max = 20000.0,
            warnLow = null,
            warnHigh = 15000.0,
            critLow = null,
            critHigh = null,
            digits = 0,
            pid = "0122",
        ),
        ParameterDef(
            key = "5E",
            name = "Расход топлива двигателем",
            label = "Расход",
            unit = "л/ч",
            group = "Топливо",
            min = 0.0,
            max = 60.0,
            warnLow = null,
            warnHigh = 35.0,
            critLow = null,
            critHigh = null,
            digits = 1,
            pid = "015E"
        ),
        ParameterDef(
            key = "34",
            name = "Заданное соотношение топливо/воздух",
            label = "Смесь",
            unit = "λ",
            group = "Топливо",
            min = 0.5,
            max = 1.5,
            warnLow = 0.9,
            warnHigh = 1.1,
            critLow = null,
            critHigh = null,
            digits = 2,
            pid = "0134"
        ),
        ParameterDef(
            key = "3A",
            name = "Тип топлива",
            label = "Топливо",
            unit = "тип",
            group = "Топливо",
            min = 1.0,
            max = 5.0,
            warnLow = null,
            warnHigh = null,
            critLow = null,
            critHigh = null,
            digits = 0,
            pid = "013A"
        ),
        ParameterDef(
            key = "14",
            name = "Лямбда-зонд 1 (банк 1)",
            label = "Лямбда 1",
            unit = "В",
            group = "Лямбда-зонды",
            min = 0.0,
            max = 1.5,
            warnLow = 0.65,
            warnHigh = 1.1,
            critLow = null,
            critHigh = null,
            digits = 2,
            pid = "0114"
        ),
        ParameterDef(
            key = "15",
            name = "Лямбда-зонд 2 (банк 1)",
            label = "Лямбда 2",
            unit = "В",
            group = "Лямбда-зонды",
            min = 0.0,
            max = 1.5,
            warnLow = 0.3,
            warnHigh = 1.1,
            critLow = null,
            critHigh = null,
            digits = 2,
            pid = "0115"
        ),
        ParameterDef(
            key = "18",
            name = "Лямбда-зонд 1 (банк 2)",
            label = "Лямбда 1/2",
            unit = "В",
            group = "Лямбда-зонды",
            min = 0.0,
            max = 1.5,
            warnLow = 0.65,
            warnHigh = 1.1,
            critLow = null,
            critHigh = null,
            digits = 2,
            pid = "0118"
        ),
        ParameterDef(
            key = "1B",
            name = "Лямбда-зонд 2 (банк 2)",
            label = "Лямбда 2/2",
            unit = "В",
            group = "Лямбда-зонды",
            min = 0.0,
            max = 1.5,
            warnLow = 0.3,
            warnHigh = 1.1,
            critLow = null,
            critHigh = null,
            digits = 2,
            pid = "011B"
        ),
        ParameterDef(
            key = "24",
            name = "Отношение лямбда 1 (широкополосный)",
            label = "λ широкопол.",
            unit = "λ",
            group = "Лямбда-зонды",
            min = 0.7,
            max = 1.3,
            warnLow = 0.95,
            warnHigh = 1.05,
            critLow = null,
            critHigh = null,
            digits = 2,
            pid = "0124",
        ),
        ParameterDef(
            key = "25",
            name = "Отношение лямбда 2 (широкополосный)",
            label = "λ широкопол. 2",
            unit = "λ",
            group = "Лямбда-зонды",
            min = 0.7,
            max = 1.3,
            warnLow = 0.95,
            warnHigh = 1.05,
            critLow = null,
            critHigh = null,
            digits = 2,
            pid = "0125",
        ),
        ParameterDef(
            key = "14T",
            name = "Коррекция по лямбда-зонду 1",
            label = "Дрейф λ",
            unit = "%",
            group = "Лямбда-зонды",
            min = -30.0,
            max = 30.0,
            warnLow = -10.0,
            warnHigh = 10.0,
            critLow = null,
            critHigh = null,
            digits = 1,
            pid = "0114"
        ),
        ParameterDef(
            key = "05",
            name = "Температура охлаждающей жидкости",
            label = "Охлаждение",
            unit = "°C",
            group = "Температуры",
            min = -40.0,
            max = 150.0,
            warnLow = 70.0,
            warnHigh = 105.0,
            critLow = null,
            critHigh = 115.0,
            digits = 0,
            pid = "0105"
        ),
        ParameterDef(
            key = "0F",
            name = "Температура воздуха на впуске",
            label = "Воздух",
            unit = "°C",
            group = "Температуры",
            min = -40.0,
            max = 100.0,
            warnLow = null,
            warnHigh = 60.0,
            critLow = null,
            critHigh = null,
            digits = 0,
            pid = "010F"
        ),
        ParameterDef(
            key = "36",
            name = "Температура окружающего воздуха",
            label = "Улица",
            unit = "°C",
            group = "Температуры",
            min = -40.0,
            max = 70.0,
            warnLow = null,
            warnHigh = null,
            critLow = null,
            critHigh = null,
            digits = 0,
            pid = "0136"
        ),
        ParameterDef(
            key = "3D",
            name = "Температура паров EVAP",
            label = "EVAP t",
            unit = "°C",
            group = "Температуры",
            min = -40.0,
            max = 100.0,
            warnLow = null,
            warnHigh = 70.0,
            critLow = null,
            critHigh = null,
            digits = 0,
            pid = "013D"
        ),
        ParameterDef(
            key = "5D",
            name = "Температура топлива",
            label = "Топл. t",
            unit = "°C",
            group = "Температуры",
            min = -40.0,
            max = 100.0,
            warnLow = null,
            warnHigh = 70.0,
            critLow = null,
            critHigh = null,
            digits = 0,
            pid = "015D"
        ),
        ParameterDef(
            key = "0B",
            name = "Давление во впускном коллекторе",
            label = "MAP",
            unit = "кПа",
            group = "Давление и воздух",
            min = 0.0,
            max = 300.0,
            warnLow = 80.0,
            warnHigh = 250.0,
            critLow = null,
            critHigh = null,
            digits = 0,
            pid = "010B"
        ),
        ParameterDef(
            key = "10",
            name = "Массовый расход воздуха",
            label = "MAF",
            unit = "г/с",
            group = "Давление и воздух",
            min = 0.0,
            max = 300.0,
            warnLow = null,
            warnHigh = 150.0,
            critLow = null,
            critHigh = null,
            digits = 1,
            pid = "0110"
        ),
        ParameterDef(
            key = "11",
            name = "Положение дроссельной заслонки",
            label = "Дроссель",
            unit = "%",
            group = "Давление и воздух",
            min = 0.0,
            max = 100.0,
            warnLow = null,
            warnHigh = 95.0,
            critLow = null,
            critHigh = null,
            digits = 0,
            pid = "0111"
        ),
        ParameterDef(
            key = "33",
            name = "Абсолютное положение дросселя",
            label = "Дроссель А",
            unit = "%",
            group = "Давление и воздух",
            min = 0.0,
            max = 100.0,
            warnLow = null,
            warnHigh = null,
            critLow = null,
            critHigh = null,
            digits = 0,
            pid = "0133"
        ),
        ParameterDef(
            key = "35",
            name = "Относительное положение дросселя",
            label = "Дроссель О",
            unit = "%",
            group = "Давление и воздух",
            min = 0.0,
            max = 100.0,
            warnLow = null,
            warnHigh = null,
            critLow = null,
            critHigh = null,
            digits = 0,
            pid = "0135"
        ),
        ParameterDef(
            key = "49",
            name = "Положение педали газа",
            label = "Педаль",
            unit = "%",
            group = "Давление и воздух",
            min = 0.0,
            max = 100.0,
            warnLow = null,
            warnHigh = null,
            critLow = null,
            critHigh = null,
            digits = 0,
            pid = "0149"
        ),
        ParameterDef(
            key = "3C",
            name = "Давление паров EVAP",
            label = "EVAP p",
            unit = "кПа",
            group = "Давление и воздух",
            min = -10.0,
            max = 50.0,
            warnLow = null,
            warnHigh = 25.0,
            critLow = null,
            critHigh = null,
            digits = 1,
            pid = "013C"
        ),
        ParameterDef(
            key = "32",
            name = "Продувка адсорбера",
            label = "Продувка",
            unit = "%",
            group = "Давление и воздух",
            min = 0.0,
            max = 100.0,
            warnLow = null,
            warnHigh = null,
            critLow = null,
            critHigh = null,
            digits = 0,
            pid = "0132"
        ),
        ParameterDef(
            key = "2B",
            name = "Ошибка EGR",
            label = "EGR",
            unit = "%",
            group = "Давление и воздух",
            min = -100.0,
            max = 100.0,
            warnLow = -25.0,
            warnHigh = 25.0,
            critLow = null,
            critHigh = null,
            digits = 1,
            pid = "012B"
        ),
        ParameterDef(
            key = "BATT",
            name = "Напряжение бортсети",
            label = "Бортсеть",
            unit = "В",
            group = "Электроника и кузов",
            min = 9.0,
            max = 16.0,
            warnLow = 12.2,
            warnHigh = 14.8,
            critLow = 11.5,
            critHigh = null,
            digits = 1,
            pid = null
        ),
        ParameterDef(
            key = "42",
            name = "Напряжение модуля управления",
            label = "ЭБУ",
            unit = "В",
            group = "Электроника и кузов",
            min = 9.0,
            max = 16.0,
            warnLow = 12.2,
            warnHigh = 14.8,
            critLow = 11.5,
            critHigh = null,
            digits = 2,
            pid = "0142"
        ),
        ParameterDef(
            key = "47",
            name = "Абсолютное положение дросселя B",
            label = "Дроссель B",
            unit = "%",
            group = "Электроника и кузов",
            min = 0.0,
            max = 100.0,
            warnLow = null,
            warnHigh = null,
            critLow = null,
            critHigh = null,
            digits = 0,
            pid = "0147"
        ),
        ParameterDef(
            key = "48",
            name = "Абсолютное положение педали D",
            label = "Педаль D",
            unit = "%",
            group = "Электроника и кузов",
            min = 0.0,
            max = 100.0,
            warnLow = null,
            warnHigh = null,
            critLow = null,
            critHigh = null,
            digits = 0,
            pid = "0148"
        ),
        ParameterDef(
            key = "21",
            name = "Пробег с включённым индикатором",
            label = "Пробег MIL",
            unit = "км",
            group = "Электроника и кузов",
            min = 0.0,
            max = 200000.0,
            warnLow = null,
            warnHigh = 0.0,
            critLow = null,
            critHigh = null,
            digits = 0,
            pid = "0121"
        ),
        ParameterDef(
            key = "CAT",
            name = "Эффективность катализатора",
            label = "Катализатор",
            unit = "%",
            group = "Электроника и кузов",
            min = 0.0,
            max = 100.0,
            warnLow = 92.0,
            warnHigh = null,
            critLow = null,
            critHigh = null,
            digits = 1,
            pid = null
        ),
        ParameterDef(
            key = "BODY",
            name = "Аппаратура кузова",
            label = "Кузов",
            unit = "статус",
            group = "Электроника и кузов",
            min = 0.0,
            max = 1.0,
            warnLow = null,
            warnHigh = 0.0,
            critLow = null,
            critHigh = null,
            digits = 0,
            pid = null
        )
    )

    /**
     * distinct keeps the first occurrence of each group string, so the result follows catalog
     * order. With the current list that gives six groups, starting with "Двигатель" and ending
     * with "Электроника и кузов". A new group name only appears here once an entry uses it.
     */
    val GROUPS: List<String> = PARAMETERS.map { it.group }.distinct()

    /**
     * associateBy keeps the last entry when two share a key, so a duplicate key would silently
     * hide the earlier definition. Lookups must use the key form (for example "0C"), not the pid
     * form ("010C"), which is not a key in this map.
     */
    val KEY_MAP: Map<String, ParameterDef> = PARAMETERS.associateBy { it.key }

    /** Демо-значения для режима без адаптера. */
    val DEMO_VALUES: Map<String, Double> = mapOf(
        "0C" to 2400.0,
        "04" to 42.0,
        "43" to 42.0,
        "0E" to 18.0,
        "0D" to 64.0,
        "5C" to 94.0,
        "MIS" to 1.0,
        "DTCS" to 1.0,
        "30" to 24.0,
        "31" to 3520.0,
        "06" to 4.8,
        "07" to 0.0,
        "08" to 0.0,
        "09" to 0.0,
        "0A" to 350.0,
        "22" to 400.0,
        "5E" to 6.4,
        "34" to 1.0,
        "3A" to 1.0,
        "14" to 0.98,
        "15" to 0.45,
        "18" to 0.98,
        "1B" to 0.45,
        "24" to 1.0,
        "25" to 1.0,
        "14T" to 4.8,
        "05" to 87.0,
        "0F" to 32.0,
        "36" to 21.0,
        "3D" to 35.0,
        "5D" to 28.0,
        "0B" to 120.0,
        "10" to 42.0,
        "11" to 18.0,
        "33" to 18.0,
        "35" to 18.0,
        "49" to 22.0,
        "3C" to 2.5,
        "32" to 0.0,
        "2B" to 0.5,
        "BATT" to 12.6,
        "42" to 12.6,
        "47" to 0.0,
        "48" to 22.0,
        "21" to 0.0,
        "CAT" to 98.0,
        "BODY" to 1.0
    )

    /**
     * Расшифровка сырого hex-ответа модуля на выбранный PID в число.
     * Разбирает hex в список байтов и применяет формулу для PID;
     * для неизвестного PID возвращает первый байт.
     * Возвращает null, если в hex нет ни одного байта.
     */
    fun decode(pid: String, hex: String): Double? {
        // Uppercasing comes first so that lowercase hex digits pass the filter. Spaces, line
        // breaks and any other non-hex characters are then dropped. For example, "1a f8\r" becomes
        // "1AF8". Letters A to F that sit inside ordinary text are kept like any other hex digit.
        val digits = hex.uppercase()
            .filter { c -> (c in '0'..'9') || (c in 'A'..'F') }
        // Digits are paired from the left with no regard to the original spacing, so "1 AF8" still
        // reads as 0x1A, 0xF8. An odd digit count leaves a final one-digit chunk, which parses as
        // a single nibble ("A" gives 10). Every chunk here is already valid hex.
        val bytes = digits.chunked(2).mapNotNull { it.toIntOrNull(16) }
        // Empty input, or input with no hex digit at all (such as "" or " > "), yields null rather
        // than a number. Callers must handle that case.
        if (bytes.isEmpty()) return null
        // The first byte is always used as A, so the hex must hold only the data bytes. If a
        // mode/PID echo were left in, that echo byte would be decoded instead. For example, for
        // "0C" with hex "1A F8": A = 26 and B = 248, word() = 26*256+248 = 6904, and the result is
        // 6904/4 = 1726.0.
        val a = bytes[0]
        // With a one-byte reply, B falls back to 0. Two-byte formulas then read A*256: "0C" with
        // "1A" gives 6656/4 = 1664.0. Bytes after the second are never read by any branch.
        val b = if (bytes.size > 1) bytes[1] else 0
        // Двухбайтовое значение A*256+B
        fun word() = a * 256.0 + b
        // Branches match the catalog's key form ("0C", "14T"), not its four-character pid. Worked
        // values: temperatures with A = 0x7B give 123-40 = 83.0. Trims and "2B" with A = 0x8C give
        // (140-128)*100/128 = 9.375. "0E" with A = 0x90 gives 8.0. Percentages with A = 255 give
        // 100.0. "14" with A = 0xC4 gives 0.98. "42" with 0x31 0x38 gives 12600/1000 = 12.6.
        // "34"/"24" with 0x80 0x00 give 1.0. "14T" reads the second byte. "MIS", "DTCS", "BATT",
        // "CAT" and "BODY" fall to else, which returns the first byte as is.
        return when (pid) {
            "04", "11", "32", "33", "35", "47", "48", "49" -> a * 100.0 / 255.0
            "43" -> word() * 100.0 / 255.0
            "05", "0F", "36", "3D", "5C", "5D" -> (a - 40).toDouble()
            "06", "07", "08", "09", "2B" -> (a - 128) * 100.0 / 128.0
            "14T" -> (b - 128) * 100.0 / 128.0
            "0A" -> a * 3.0
            "01", "0B", "0D", "30", "3A" -> a.toDouble()
            "0C" -> word() / 4
            "0E" -> (a - 128) / 2.0
            "34", "44" -> word() * 2.0 / 65536.0
            "10" -> word() / 100
            "14", "15", "18", "1B" -> a / 200.0
            "21", "31" -> word()
            "22" -> word() * 0.079
            "24", "25" -> word() * 2.0 / 65536.0
            "3C" -> word() * 0.02
            "42" -> word() / 1000
            "5E" -> word() * 0.05
            else -> a.toDouble()
        }
    }

    /** Значение, готовое к отображению (с единицей и нужной точностью). */
    fun displayValue(def: ParameterDef, value: Double?): String {
        // A missing reading shows as a dash with no unit, whatever the definition. So callers can
        // pass decode's null result straight through.
        if (value == null) return "—"
        // Fuel type is shown as a name, not a number, and this branch returns without appending
        // the unit. The value is rounded first, so 1.4 still maps to the first name. roundToInt
        // throws on NaN, both here and in the digits == 0 path below.
        if (def.key == "3A") {
            // Codes 1 to 4 each map to a fixed name. Any other rounded value falls to toString on
            // the unrounded Double, so 7.0 shows as "7.0" with no unit.
            return when (value.roundToInt()) {
                1 -> "Бензин"
                2 -> "Дизель"
                3 -> "Гибрид"
                4 -> "Газ"
                else -> value.toString()
            }
        }
        // The body status is binary text with no unit. Any value of 1 or more counts as normal,
        // and everything below, including 0.99 and negatives, shows as an error.
        if (def.key == "BODY") {
            return if (value >= 1) "норма" else "ошибка"
        }
        // With digits 0, roundToInt rounds halves toward positive infinity: 2.5 gives "3" and -2.5
        // gives "-2". Otherwise the value is formatted under Locale.ROOT so the decimal separator
        // is always '.', which the replace then turns into a comma. For example, 0.98 with two
        // digits becomes "0,98", and 12.6 with one digit becomes "12,6". The pattern has no
        // grouping flag, so large values such as 200000 carry no thousands separator that the
        // replace could touch.
        val text = if (def.digits == 0) value.roundToInt().toString() else "%.${def.digits}f".format(Locale.ROOT, value).replace('.', ',')
        // The unit is joined with a single space, as in "1726 об/мин". The bare-text branch
        // applies only to definitions with a blank unit, and no entry in PARAMETERS has one.
        return if (def.unit.isNotBlank()) "$text ${def.unit}" else text
    }
}
