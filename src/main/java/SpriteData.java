// Static tables of sprite regions and animation frames.
public final class SpriteData {
    /**
     * Thirty four-int rows. Rows 3 to 18 keep 9 and 31 in the second and fourth places, while
     * first plus third grows by 5 a row, from 75+10 = 85 up to 58+102 = 160. Rows 19 to 29 keep
     * first plus third at 54 (50+4, 45+9, down to 0+54), so row 29 equals row 0. splashParts
     * places row 1 in mirrored pairs, such as -9 with 5 and -94 with 90. Each left offset is the
     * right offset plus row 1's third value 4, negated. The -27 those rows carry is minus half the
     * 54 in row 1's fourth place.
     */
    public static int[][] splashRegions = {
        {0, 0, 54, 54},
        {54, 0, 4, 54},
        {58, 9, 103, 31},
        {75, 9, 10, 31},
        {70, 9, 20, 31},
        {65, 9, 30, 31},
        {60, 9, 40, 31},
        {58, 9, 47, 31},
        {58, 9, 52, 31},
        {58, 9, 57, 31},
        {58, 9, 62, 31},
        {58, 9, 67, 31},
        {58, 9, 72, 31},
        {58, 9, 77, 31},
        {58, 9, 82, 31},
        {58, 9, 87, 31},
        {58, 9, 92, 31},
        {58, 9, 97, 31},
        {58, 9, 102, 31},
        {50, 0, 4, 54},
        {45, 0, 9, 54},
        {40, 0, 14, 54},
        {35, 0, 19, 54},
        {30, 0, 24, 54},
        {25, 0, 29, 54},
        {20, 0, 34, 54},
        {15, 0, 39, 54},
        {10, 0, 44, 54},
        {5, 0, 49, 54},
        {0, 0, 54, 54}
    };
    /**
     * Twenty sequences of four-int rows, whose first values stay within 1 to 29 while splashRegions
     * has exactly 30 rows. The two rows led by 1 spread 5 further apart per sequence (-9/5, -14/10,
     * up to -94/90). From sequence 6 a fourth row appears, its first value rising from 19 to 29
     * while its offset falls by 5 a step to -80. Sequences 16 to 18 hold the last two rows fixed,
     * and the final sequence keeps only those two.
     */
    public static int[][][] splashParts = {
        {{
                1, -2, -27, 0
            }

        },
        {{
                1, -9, -27, 0
            },
            {
                1, 5, -27, 0
            },
            {
                3, -5, -18, 0
            }

        },
        {{
                1, -14, -27, 0
            },
            {
                1, 10, -27, 0
            },
            {
                4, -10, -18, 0
            }

        },
        {{
                1, -19, -27, 0
            },
            {
                1, 15, -27, 0
            },
            {
                5, -15, -18, 0
            }

        },
        {{
                1, -24, -27, 0
            },
            {
                1, 20, -27, 0
            },
            {
                6, -20, -18, 0
            }

        },
        {{
                1, -29, -27, 0
            },
            {
                1, 25, -27, 0
            },
            {
                7, -22, -18, 0
            }

        },
        {{
                1, -34, -27, 0
            },
            {
                1, 30, -27, 0
            },
            {
                8, -22, -18, 0
            },
            {
                19, -30, -27, 0
            }

        },
        {{
                1, -39, -27, 0
            },
            {
                1, 35, -27, 0
            },
            {
                9, -22, -18, 0
            },
            {
                20, -35, -27, 0
            }

        },
        {{
                1, -44, -27, 0
            },
            {
                1, 40, -27, 0
            },
            {
                10, -22, -18, 0
            },
            {
                21, -40, -27, 0
            }

        },
        {{
                1, -49, -27, 0
            },
            {
                1, 45, -27, 0
            },
            {
                11, -22, -18, 0
            },
            {
                22, -45, -27, 0
            }

        },
        {{
                1, -54, -27, 0
            },
            {
                1, 50, -27, 0
            },
            {
                12, -22, -18, 0
            },
            {
                23, -50, -27, 0
            }

        },
        {{
                1, -59, -27, 0
            },
            {
                1, 55, -27, 0
            },
            {
                13, -22, -18, 0
            },
            {
                24, -55, -27, 0
            }

        },
        {{
                1, -64, -27, 0
            },
            {
                1, 60, -27, 0
            },
            {
                14, -22, -18, 0
            },
            {
                25, -60, -27, 0
            }

        },
        {{
                1, -69, -27, 0
            },
            {
                1, 65, -27, 0
            },
            {
                15, -22, -18, 0
            },
            {
                26, -65, -27, 0
            }

        },
        {{
                1, -74, -27, 0
            },
            {
                1, 70, -27, 0
            },
            {
                16, -22, -18, 0
            },
            {
                27, -70, -27, 0
            }

        },
        {{
                1, -79, -27, 0
            },
            {
                1, 75, -27, 0
            },
            {
                17, -22, -18, 0
            },
            {
                28, -75, -27, 0
            }

        },
        {{
                1, -84, -27, 0
            },
            {
                1, 80, -27, 0
            },
            {
                18, -22, -18, 0
            },
            {
                29, -80, -27, 0
            }

        },
        {{
                1, -89, -27, 0
            },
            {
                1, 85, -27, 0
            },
            {
                18, -22, -18, 0
            },
            {
                29, -80, -27, 0
            }

        },
        {{
                1, -94, -27, 0
            },
            {
                1, 90, -27, 0
            },
            {
                18, -22, -18, 0
            },
            {
                29, -80, -27, 0
            }

        },
        {{
                18, -22, -18, 0
            },
            {
                29, -80, -27, 0
            }

        }
    };
    /**
     * One sequence of 25 five-int rows. Its first values run 0 to 19, taking each splashParts
     * sequence once and in order, then hold 19 for five more rows while the fourth value falls by
     * 6 a row, from -6 to -30. Every row has 1 in the second place and 0 in the third and fifth.
     * In splashParts, region rows 3 to 6 sit at exactly minus half their third value (10 gives -5,
     * 40 gives -20), and after that the offset stays at -22. The fourth row's offset is the
     * negated second-row offset (30 with -30) up to and including sequence 16.
     */
    public static int[][][] splashFrames = {
        {{
                0, 1, 0, 0, 0
            },
            {
                1, 1, 0, 0, 0
            },
            {
                2, 1, 0, 0, 0
            },
            {
                3, 1, 0, 0, 0
            },
            {
                4, 1, 0, 0, 0
            },
            {
                5, 1, 0, 0, 0
            },
            {
                6, 1, 0, 0, 0
            },
            {
                7, 1, 0, 0, 0
            },
            {
                8, 1, 0, 0, 0
            },
            {
                9, 1, 0, 0, 0
            },
            {
                10, 1, 0, 0, 0
            },
            {
                11, 1, 0, 0, 0
            },
            {
                12, 1, 0, 0, 0
            },
            {
                13, 1, 0, 0, 0
            },
            {
                14, 1, 0, 0, 0
            },
            {
                15, 1, 0, 0, 0
            },
            {
                16, 1, 0, 0, 0
            },
            {
                17, 1, 0, 0, 0
            },
            {
                18, 1, 0, 0, 0
            },
            {
                19, 1, 0, 0, 0
            },
            {
                19, 1, 0, -6, 0
            },
            {
                19, 1, 0, -12, 0
            },
            {
                19, 1, 0, -18, 0
            },
            {
                19, 1, 0, -24, 0
            },
            {
                19, 1, 0, -30, 0
            }

        }
    };
    /**
     * The four rows line up along the first value. 0+47 reaches 47, one past row 1's start at 46.
     * 46+48 gives 94, where row 2 starts, and 94+5 gives 99, where row 3 starts. Row 2 is the only
     * row with equal third and fourth values (5 and 5), and row 3 is the widest at 160.
     */
    public static final int[][] menuRowRegions = {{
            0, 3, 47, 26
        },
        {
            46, 3, 48, 25
        },
        {
            94, 0, 5, 5
        },
        {
            99, 0, 160, 29
        }

    };
    /**
     * Five sequences, each extending the one before. Sequence 0 holds region row 3 at -80, which
     * is minus half of its 160. Sequences 1 to 3 add copies of region row 2 that step down by 5,
     * its third value, starting from 36: five copies down to 16, then ten down to -9, then sixteen
     * down to -39 plus one more at -41. The copies therefore span -41 to 41 (36+5). Sequence 4
     * adds row 1 at 64 and row 0 at -111, whose end at -111+47 = -64 mirrors 64. In sequences 1 to
     * 4 the row-3 entry comes right after the copy at 36.
     */
    public static final int[][][] menuRowParts = {{{
                3, -80, -19, 0
            }

        },
        {{
                2, 36, -17, 0
            },
            {
                3, -80, -19, 0
            },
            {
                2, 31, -17, 0
            },
            {
                2, 26, -17, 0
            },
            {
                2, 21, -17, 0
            },
            {
                2, 16, -17, 0
            }

        },
        {{
                2, 36, -17, 0
            },
            {
                3, -80, -19, 0
            },
            {
                2, 31, -17, 0
            },
            {
                2, 26, -17, 0
            },
            {
                2, 21, -17, 0
            },
            {
                2, 16, -17, 0
            },
            {
                2, 11, -17, 0
            },
            {
                2, 6, -17, 0
            },
            {
                2, 1, -17, 0
            },
            {
                2, -4, -17, 0
            },
            {
                2, -9, -17, 0
            }

        },
        {{
                2, 36, -17, 0
            },
            {
                3, -80, -19, 0
            },
            {
                2, 31, -17, 0
            },
            {
                2, 26, -17, 0
            },
            {
                2, 21, -17, 0
            },
            {
                2, 16, -17, 0
            },
            {
                2, 11, -17, 0
            },
            {
                2, 6, -17, 0
            },
            {
                2, 1, -17, 0
            },
            {
                2, -4, -17, 0
            },
            {
                2, -9, -17, 0
            },
            {
                2, -14, -17, 0
            },
            {
                2, -19, -17, 0
            },
            {
                2, -24, -17, 0
            },
            {
                2, -29, -17, 0
            },
            {
                2, -34, -17, 0
            },
            {
                2, -39, -17, 0
            },
            {
                2, -41, -17, 0
            }

        },
        {{
                1, 64, -16, 0
            },
            {
                2, 36, -17, 0
            },
            {
                3, -80, -19, 0
            },
            {
                2, 31, -17, 0
            },
            {
                2, 26, -17, 0
            },
            {
                2, 21, -17, 0
            },
            {
                2, 16, -17, 0
            },
            {
                2, 11, -17, 0
            },
            {
                2, 6, -17, 0
            },
            {
                2, 1, -17, 0
            },
            {
                2, -4, -17, 0
            },
            {
                2, -9, -17, 0
            },
            {
                2, -14, -17, 0
            },
            {
                2, -19, -17, 0
            },
            {
                2, -24, -17, 0
            },
            {
                2, -29, -17, 0
            },
            {
                2, -34, -17, 0
            },
            {
                2, -39, -17, 0
            },
            {
                2, -41, -17, 0
            },
            {
                0, -111, -18, 0
            }

        }
    };
    /**
     * Three sequences. Sequence 0 walks menuRowParts 0 to 4 with 1 in each second place. Sequence
     * 1 holds only menuRowParts sequence 0. Sequence 2 lists 3 and then 4, with second values 2
     * and 3. The last three places are 0 in every row.
     */
    public static final int[][][] menuRowFrames = {{{
                0, 1, 0, 0, 0
            },
            {
                1, 1, 0, 0, 0
            },
            {
                2, 1, 0, 0, 0
            },
            {
                3, 1, 0, 0, 0
            },
            {
                4, 1, 0, 0, 0
            }

        },
        {{
                0, 1, 0, 0, 0
            }

        },
        {{
                3, 2, 0, 0, 0
            },
            {
                4, 3, 0, 0, 0
            }

        }

    };
    /**
     * Rows 0 to 7 form a four-by-two grid of 17 by 12 cells. The first value steps 0, 17, 34, 51
     * by the third value, and the second value is 0 for even rows and 12 for odd ones. Row 8
     * starts at 68, which is 4 times 17 and lies just past the grid, and it is 170 by 27.
     */
    public static final int[][] selectorRegions = {{
            0, 0, 17, 12
        },
        {
            0, 12, 17, 12
        },
        {
            17, 0, 17, 12
        },
        {
            17, 12, 17, 12
        },
        {
            34, 0, 17, 12
        },
        {
            34, 12, 17, 12
        },
        {
            51, 0, 17, 12
        },
        {
            51, 12, 17, 12
        },
        {
            68, 0, 170, 27
        }

    };
    /**
     * Six sequences. Each starts with region row 8 at -85, minus half its 170, followed by one
     * grid cell at 54 and one at -72, both at -5. Sequence 0 pairs row 5 at 54 with row 7 at -72.
     * Sequence 1 uses rows 4 and 6 instead, whose second value is 0. Sequences 2 and 3 change only
     * the -72 cell, to row 2 or 3. Sequences 4 and 5 change only the 54 cell, to row 1 or 0, and
     * list the -72 cell first. So the 54 place only ever takes rows 0, 1, 4 and 5, and the -72
     * place only rows 2, 3, 6 and 7.
     */
    public static final int[][][] selectorParts = {{{
                8, -85, -13, 0
            },
            {
                5, 54, -5, 0
            },
            {
                7, -72, -5, 0
            }

        },
        {{
                8, -85, -13, 0
            },
            {
                4, 54, -5, 0
            },
            {
                6, -72, -5, 0
            }

        },
        {{
                8, -85, -13, 0
            },
            {
                5, 54, -5, 0
            },
            {
                2, -72, -5, 0
            }

        },
        {{
                8, -85, -13, 0
            },
            {
                5, 54, -5, 0
            },
            {
                3, -72, -5, 0
            }

        },
        {{
                8, -85, -13, 0
            },
            {
                7, -72, -5, 0
            },
            {
                1, 54, -5, 0
            }

        },
        {{
                8, -85, -13, 0
            },
            {
                7, -72, -5, 0
            },
            {
                0, 54, -5, 0
            }

        }

    };
    /**
     * Three sequences of two rows, each row naming a selectorParts sequence. The first pairs 1 and
     * 0, which differ in both cells, with 4 in each second place. The other two pair 2 with 3 and
     * 5 with 4, each pair differing in one cell, with 1 in the second place. The last three places
     * are 0 in every row.
     */
    public static final int[][][] selectorFrames = {{{
                1, 4, 0, 0, 0
            },
            {
                0, 4, 0, 0, 0
            }

        },
        {{
                2, 1, 0, 0, 0
            },
            {
                3, 1, 0, 0, 0
            }

        },
        {{
                5, 1, 0, 0, 0
            },
            {
                4, 1, 0, 0, 0
            }

        }

    };
    /**
     * Rows 1 and 2 both start at 49, which is row 0's third value. Row 2's second value, 28, is
     * row 1's fourth value, so those two rows stack beside row 0. Row 3 is the smallest, at 9 by
     * 4.
     */
    public static final int[][] controlsRegions = {{0, 0, 49, 51}, {49, 0, 27, 28}, {49, 28, 25, 15}, {56, 45, 9, 4}};
    /**
     * Every sequence starts with region row 0 at -24,-25, which equal -49/2 and -51/2 under Java
     * int division, then row 2 at 15,-27. Sequences 1 to 4 add row 3 in four places. The two
     * vertical ones mirror about zero, since -22 plus row 3's fourth value 4 gives -18, against
     * 18. Only row-3 entries carry a nonzero fourth value (7, 4 and 3), while the one at -4,-22
     * keeps 0. Sequence 5 adds row 1 instead.
     */
    public static final int[][][] controlsParts = {{{0, -24, -25, 0},
            {2, 15, -27, 0}},
        {{0, -24, -25, 0},
            {2, 15, -27, 0},
            {3, -20, -5, 7}},
        {{0, -24, -25, 0},
            {2, 15, -27, 0},
            {3, -4, -22, 0}},
        {{0, -24, -25, 0},
            {2, 15, -27, 0},
            {3, 17, -5, 4}
        },
        {
            {0, -24, -25, 0},
            {2, 15, -27, 0},
            {3, -4, 18, 3}
        },
        {
            {0, -24, -25, 0},
            {2, 15, -27, 0},
            {1, -13, -14, 0}
        }
    };
    /**
     * Sequence 0 holds controlsParts sequence 0 alone. Each sequence k from 1 to 5 lists
     * controlsParts k and then 0, with 1 in every second place, so each one ends on sequence 0.
     */
    public static final int[][][] controlsFrames = {{{0, 1, 0, 0, 0}},
        {{1, 1, 0, 0, 0}, {0, 1, 0, 0, 0}},
        {{2, 1, 0, 0, 0}, {0, 1, 0, 0, 0}},
        {{3, 1, 0, 0, 0}, {0, 1, 0, 0, 0}},
        {{4, 1, 0, 0, 0}, {0, 1, 0, 0, 0}},
        {{5, 1, 0, 0, 0}, {0, 1, 0, 0, 0}}
    };
    /**
     * Rows 0 to 3 are 30 by 46, and each starts at the previous start plus its third value plus 1
     * (0, 31, 62, 93). Rows 4 and 5 are both 29 by 29, with second value 1. Rows 10 and 11 share
     * first value 299, one at second value 0 with fourth value 11 and the other at 14 with 23. In
     * bluetoothParts, sequences 0 to 3 place rows 0 to 3 at -15,-23, exactly minus half of 30 and
     * 46. In sequences 4 to 6, the entry with fourth value 0 ends 2 short of zero both ways
     * (-24+22 and -30+28).
     */
    public static final int[][] bluetoothRegions = {{0, 0, 30, 46},
        {31, 0, 30, 46},
        {62, 0, 30, 46},
        {93, 0, 30, 46},
        {125, 1, 29, 29},
        {158, 1, 29, 29},
        {189, 0, 31, 46},
        {220, 0, 43, 46},
        {231, 0, 33, 46},
        {263, 0, 35, 40},
        {299, 0, 30, 11},
        {299, 14, 31, 23},
        {331, 0, 29, 34},
        {360, 0, 22, 28}
    };
    /**
     * Twenty sequences of four-int rows whose first values reach at most 13, while bluetoothRegions
     * has 14 rows. Sequences 4 to 6 repeat one value in four rows whose fourth value runs 0 to 3,
     * the offsets widening as that value falls from 13 to 9 (-24/-30 up to -37/-42). Sequences 7 to
     * 10 add one row each. Sequences 13 to 17 move each side of their pair 5 per step, from -35/-8
     * to -55/12.
     */
    public static final int[][][] bluetoothParts = {{{0, -15, -23, 0}},
        {{1, -15, -23, 0}},
        {{2, -15, -23, 0}},
        {{3, -15, -23, 0}},
        {{1, -15, -23, 0},
            {13, -24, -30, 0},
            {13, 3, -30, 1},
            {13, -25, 2, 2},
            {13, 3, 2, 3}
        },
        {
            {2, -15, -23, 0},
            {12, -31, -36, 0},
            {12, 3, -36, 1},
            {12, -32, 2, 2},
            {12, 3, 2, 3}
        },
        {
            {3, -15, -23, 0},
            {9, -37, -42, 0},
            {9, 3, -42, 1},
            {9, -38, 2, 2},
            {9, 3, 2, 3}
        },
        {
            {0, -15, -23, 0},
            {4, -26, -26, 0}
        },
        {
            {0, -15, -23, 0},
            {4, -26, -26, 0},
            {4, -3, -3, 0}
        },
        {
            {0, -15, -23, 0},
            {4, -26, -26, 0},
            {4, -3, -3, 0},
            {5, -3, -26, 0}
        },
        {
            {0, -15, -23, 0},
            {4, -26, -26, 0},
            {4, -3, -3, 0},
            {5, -3, -26, 0},
            {5, -26, -3, 0}
        },
        {
            {6, -30, -23, 0},
            {8, -2, -23, 0},
            {11, -16, -48, 0},
            {11, -16, 25, 2}
        },
        {
            {6, -30, -23, 0},
            {8, -2, -23, 0}
        },
        {
            {6, -35, -23, 0},
            {7, -8, -23, 0}
        },
        {
            {6, -40, -23, 0},
            {7, -3, -23, 0}
        },
        {
            {6, -45, -23, 0},
            {7, 2, -23, 0}
        },
        {
            {6, -50, -23, 0},
            {7, 7, -23, 0}
        },
        {
            {6, -55, -23, 0},
            {7, 12, -23, 0},
            {10, -20, -5, 0}
        },
        {
            {6, -55, -23, 0},
            {7, 12, -23, 0},
            {10, -20, -5, 3}
        },
        {
            {6, -55, -23, 0},
            {7, 12, -23, 0}
        }
    };
    /**
     * Five sequences whose first values stay within bluetoothParts' 20 sequences. Sequence 0 runs
     * 0 to 3 with 2 in each second place. Sequences 1 and 2 start at 0 and then run 7, 8, 9, 10
     * and 4, 5, 6, and sequence 1 ends with 9 in the second place. Sequence 3 runs 17, 19, then 16
     * down to 13, and ends on 11 with 10 in the second place. Sequence 4 runs the other way: 11,
     * 13 up to 16, 19, ending on 18 with 10. Second values range from 1 to 10, and the last three
     * places are 0 in every row.
     */
    public static final int[][][] bluetoothFrames = {{{0, 2, 0, 0, 0},
            {1, 2, 0, 0, 0},
            {2, 2, 0, 0, 0},
            {3, 2, 0, 0, 0}
        },
        {
            {0, 3, 0, 0, 0},
            {7, 3, 0, 0, 0},
            {8, 3, 0, 0, 0},
            {9, 3, 0, 0, 0},
            {10, 9, 0, 0, 0}
        },
        {
            {0, 2, 0, 0, 0},
            {4, 2, 0, 0, 0},
            {5, 2, 0, 0, 0},
            {6, 2, 0, 0, 0}
        },
        {
            {17, 3, 0, 0, 0},
            {19, 1, 0, 0, 0},
            {16, 1, 0, 0, 0},
            {15, 1, 0, 0, 0},
            {14, 1, 0, 0, 0},
            {13, 1, 0, 0, 0},
            {11, 10, 0, 0, 0}
        },
        {
            {11, 3, 0, 0, 0},
            {13, 1, 0, 0, 0},
            {14, 1, 0, 0, 0},
            {15, 1, 0, 0, 0},
            {16, 1, 0, 0, 0},
            {19, 1, 0, 0, 0},
            {18, 10, 0, 0, 0}
        }
    };
}
