/*
 * Picks one MusicMood for a piece of text by counting weighted keyword hits per mood, and also
 * holds lookup tables: four package constants, a set of Chinese hint words, and classical lines
 * each tagged with moods. The infer method does not read these tables. It lowercases the input,
 * lets a local helper add points to one map for each mood, then returns the top scorer, or SERENE
 * when nothing matches.
 */
package com.obvimex.box.feature.notificationpopup.service

object NotificationPopupMusicMoodResolver {
    val supportedLyricPackages = setOf(
        PACKAGE_QQ_MUSIC,
        PACKAGE_KUGOU,
        PACKAGE_KUWO,
        PACKAGE_NETEASE
    )

    val nonLyricHints = setOf(
        "歌单", "专辑", "评论", "热评", "备注", "分享", "收藏", "正在播放", "播放中", "更多", "单曲",
        "电台", "直播"
    )

    /**
     * Each entry pairs one classical line with exactly two moods, so a line can be found under
     * either mood.
     */
    internal val classicalMoodLines = listOf(
        ClassicalMoodLine("明月松间照，清泉石上流", setOf(MusicMood.SERENE, MusicMood.HEALING)),
        ClassicalMoodLine("山气日夕佳，飞鸟相与还", setOf(MusicMood.SERENE, MusicMood.NOSTALGIC)),
        ClassicalMoodLine("行到水穷处，坐看云起时", setOf(MusicMood.SERENE, MusicMood.HEALING)),
        ClassicalMoodLine("闲云潭影日悠悠，物换星移几度秋", setOf(MusicMood.SERENE, MusicMood.NOSTALGIC)),
        ClassicalMoodLine("海上生明月，天涯共此时", setOf(MusicMood.ROMANTIC, MusicMood.LONELY)),
        ClassicalMoodLine("但愿人长久，千里共婵娟", setOf(MusicMood.ROMANTIC, MusicMood.NOSTALGIC)),
        ClassicalMoodLine("金风玉露一相逢，便胜却人间无数", setOf(MusicMood.ROMANTIC, MusicMood.PASSION)),
        ClassicalMoodLine("云想衣裳花想容，春风拂槛露华浓", setOf(MusicMood.ROMANTIC, MusicMood.HEALING)),
        ClassicalMoodLine("衣带渐宽终不悔，为伊消得人憔悴", setOf(MusicMood.ROMANTIC, MusicMood.MELANCHOLY)),
        ClassicalMoodLine("多情自古伤离别，更那堪冷落清秋节", setOf(MusicMood.MELANCHOLY, MusicMood.LONELY)),
        ClassicalMoodLine("江畔何人初见月，江月何年初照人", setOf(MusicMood.LONELY, MusicMood.SERENE)),
        ClassicalMoodLine("梧桐更兼细雨，到黄昏点点滴滴", setOf(MusicMood.MELANCHOLY, MusicMood.LONELY)),
        ClassicalMoodLine("此情可待成追忆，只是当时已惘然", setOf(MusicMood.MELANCHOLY, MusicMood.NOSTALGIC)),
        ClassicalMoodLine("满目山河空念远，落花风雨更伤春", setOf(MusicMood.MELANCHOLY, MusicMood.NOSTALGIC)),
        ClassicalMoodLine("星垂平野阔，月涌大江流", setOf(MusicMood.GRAND, MusicMood.SERENE)),
        ClassicalMoodLine("落霞与孤鹜齐飞，秋水共长天一色", setOf(MusicMood.GRAND, MusicMood.SERENE)),
        ClassicalMoodLine("长风破浪会有时，直挂云帆济沧海", setOf(MusicMood.GRAND, MusicMood.PASSION)),
        ClassicalMoodLine("会挽雕弓如满月，西北望，射天狼", setOf(MusicMood.GRAND, MusicMood.PASSION)),
        ClassicalMoodLine("大鹏一日同风起，扶摇直上九万里", setOf(MusicMood.GRAND, MusicMood.PASSION)),
        ClassicalMoodLine("路漫漫其修远兮，吾将上下而求索", setOf(MusicMood.PASSION, MusicMood.GRAND)),
        ClassicalMoodLine("老骥伏枥，志在千里", setOf(MusicMood.PASSION, MusicMood.NOSTALGIC)),
        ClassicalMoodLine("亦余心之所善兮，虽九死其犹未悔", setOf(MusicMood.PASSION, MusicMood.ROMANTIC)),
        ClassicalMoodLine("草木有本心，何求美人折", setOf(MusicMood.HEALING, MusicMood.SERENE)),
        ClassicalMoodLine("春风又绿江南岸，明月何时照我还", setOf(MusicMood.NOSTALGIC, MusicMood.HEALING)),
        ClassicalMoodLine("聊乘化以归尽，乐夫天命复奚疑", setOf(MusicMood.HEALING, MusicMood.SERENE)),
        ClassicalMoodLine("且放白鹿青崖间，须行即骑访名山", setOf(MusicMood.HEALING, MusicMood.GRAND)),
        ClassicalMoodLine("小楼昨夜又东风，故国不堪回首月明中", setOf(MusicMood.NOSTALGIC, MusicMood.MELANCHOLY)),
        ClassicalMoodLine("今夜月明人尽望，不知秋思落谁家", setOf(MusicMood.NOSTALGIC, MusicMood.LONELY)),
        ClassicalMoodLine("年年岁岁花相似，岁岁年年人不同", setOf(MusicMood.NOSTALGIC, MusicMood.MELANCHOLY)),
        ClassicalMoodLine("疑是银河落九天", setOf(MusicMood.GRAND, MusicMood.PASSION))
    )

    /**
     * Plain substring matching means one phrase can score several moods. For example, "月亮和星河"
     * gives ROMANTIC 2 hits × 3 = 6 (月亮, 星河) and SERENE 1 hit × 2 = 2 (星), so the result is
     * ROMANTIC.
     */
    fun infer(sourceText: String): MusicMood {
        // Lowercasing leaves Chinese characters unchanged, so it only affects Latin letters in the
        // input.
        val text = sourceText.lowercase()
        // Empty or whitespace-only input skips scoring and returns the same fallback as input with
        // no keyword hits.
        if (text.isBlank()) return MusicMood.SERENE

        // withDefault lets getValue read 0 for a mood not yet scored; plain indexing would still
        // return null.
        val scores = mutableMapOf<MusicMood, Int>().withDefault { 0 }

        // Adds the number of matched keywords, times the weight, to the mood's score.
        fun score(mood: MusicMood, keywords: List<String>, weight: Int = 1) {
            // Each keyword counts at most once, however often it appears in the text.
            val hits = keywords.count { it.isNotBlank() && text.contains(it) }
            // A mood only enters the map on a hit, so every stored score is positive and an
            // unmatched text leaves the map empty.
            if (hits > 0) scores[mood] = scores.getValue(mood) + hits * weight
        }

        // Calls run in this order, and the map is insertion-ordered, so on a tie the mood scored
        // earlier here wins.
        score(MusicMood.ROMANTIC, listOf("爱", "喜欢", "想你", "想念", "心动", "温柔", "玫瑰", "月亮", "星河", "告白", "拥抱"), 3)
        score(MusicMood.MELANCHOLY, listOf("雨", "夜", "泪", "愁", "伤", "痛", "遗憾", "离别", "失去", "回忆", "灯", "哭", "晚风"), 3)
        score(MusicMood.LONELY, listOf("孤", "独", "一个人", "空城", "无人", "寂寞", "冬", "北风", "长街", "深夜", "无眠"), 3)
        // HEALING and SERENE weigh 2 per hit against 3 for the rest, so two of their hits (4)
        // still beat one hit elsewhere (3).
        score(MusicMood.HEALING, listOf("晴", "光", "暖", "治愈", "自由", "旅途", "清晨", "微风", "远", "花开", "希望", "少年"), 2)
        score(MusicMood.SERENE, listOf("山", "水", "清风", "明月", "四季", "远方", "星", "秋", "雪", "海", "日落", "白鹭"), 2)
        score(MusicMood.GRAND, listOf("天下", "山河", "江湖", "长风", "沧海", "星辰", "宇宙", "银河", "九州", "苍穹", "远征"), 3)
        score(MusicMood.PASSION, listOf("燃", "热血", "战", "火", "狂", "破", "无畏", "冲锋", "怒", "热", "觉醒", "冠军"), 3)
        score(MusicMood.NOSTALGIC, listOf("故乡", "从前", "昨日", "童年", "老街", "归来", "旧梦", "怀念", "南方", "北方", "旧时"), 3)

        // The first mood with the highest positive score wins; otherwise fall back to SERENE.
        return scores.entries
            .maxByOrNull { it.value }
            ?.takeIf { it.value > 0 }
            ?.key ?: MusicMood.SERENE
    }
}
