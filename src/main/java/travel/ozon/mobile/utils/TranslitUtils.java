/*
 * Converts text between Cyrillic and Latin script one character at a time. translitRUEN maps each
 * Russian letter through a fixed table. translitENRU looks ahead up to three characters to
 * recognise letter groups such as "zh", "sh" or "shch", and advances the loop index past the
 * letters it has used. In both methods, when an input letter is uppercase, its mapped output is
 * passed through CommonUtils.capitalize. Characters that no case label matches add nothing to the
 * output. A null key gives an empty string, and the two methods share no state.
 */
package travel.ozon.mobile.utils;

public class TranslitUtils {

    public static String translitRUEN(String key) {
        // Stays empty when key is null, so the method returns "" rather than throwing.
        String result = "";

        if (key != null) {
            for (int i = 0; i < key.length(); i++) {
                String chars = "";
                char rus = key.charAt(i);
                // The letter is lowercased so that one case label serves both cases, and upper
                // remembers to restore the case afterwards.
                boolean upper = Character.isUpperCase(rus);
                if (upper) {
                    rus = Character.toLowerCase(rus);
                }

                switch (rus) {
                    case 'а':
                        chars = "a";
                        break;
                    case 'б':
                        chars = "b";
                        break;
                    case 'в':
                        chars = "v";
                        break;
                    case 'г':
                        chars = "g";
                        break;
                    case 'д':
                        chars = "d";
                        break;
                    case 'е':
                        chars = "e";
                        break;
                    case 'ё':
                        // ё becomes two letters ("ye"), unlike е, which gives a plain "e".
                        chars = "ye";
                        break;
                    case 'ж':
                        chars = "zh";
                        break;
                    case 'з':
                        chars = "z";
                        break;
                    case 'и':
                        chars = "i";
                        break;
                    case 'й':
                        chars = "y";
                        break;
                    case 'к':
                        chars = "k";
                        break;
                    case 'л':
                        chars = "l";
                        break;
                    case 'м':
                        chars = "m";
                        break;
                    case 'н':
                        chars = "n";
                        break;
                    case 'о':
                        chars = "o";
                        break;
                    case 'п':
                        chars = "p";
                        break;
                    case 'р':
                        chars = "r";
                        break;
                    case 'с':
                        chars = "s";
                        break;
                    case 'т':
                        chars = "t";
                        break;
                    case 'у':
                        chars = "u";
                        break;
                    case 'ф':
                        chars = "f";
                        break;
                    case 'х':
                        chars = "kh";
                        break;
                    case 'ц':
                        chars = "ts";
                        break;
                    case 'ч':
                        chars = "ch";
                        break;
                    case 'ш':
                        chars = "sh";
                        break;
                    case 'щ':
                        chars = "shch";
                        break;
                    // The hard sign leaves chars empty, so it vanishes. ь, digits, punctuation
                    // other than space and hyphen, and Latin letters have no label and are
                    // likewise dropped.
                    case 'ъ':
                        break;
                    case 'ы':
                        chars = "y";
                        break;
                    case'э':
                        chars = "e";
                        break;
                    case 'ю':
                        chars = "yu";
                        break;
                    case 'я':
                        chars = "ya";
                        break;
                    case ' ':
                        chars = " ";
                        break;
                    case '-':
                        chars = "-";
                        break;
                }

                // Multi-letter outputs are capitalized as a whole unit: for example, 'Ж' produces
                // "zh", which is handed to CommonUtils.capitalize instead of being upper-cased
                // letter by letter.
                result = result + (upper ? CommonUtils.capitalize(chars) : chars);
            }
        }

        return result;
    }


    /**
     * Reverses translitRUEN only approximately, because several Latin spellings map to the same
     * Cyrillic letter: v and w both give в, h and x both give х. Letter groups are matched
     * greedily against the next character.
     */
    public static String translitENRU(String key) {
        String result = "";

        if (key != null) {
            for (int i = 0; i < key.length(); i++) {
                String chars = "";
                char eng = key.charAt(i);
                // Set to 0 at the last position, so no look-ahead test can match there and
                // charAt(i + 1) never runs past the end. It is taken from key before lowercasing,
                // so only the first letter of a group is case-insensitive: "Zh" gives ж, but "ZH"
                // gives з and then х.
                char English_next = i == key.length() - 1 ? 0 : key.charAt(i + 1);
                boolean upper = Character.isUpperCase(eng);
                if (upper) {
                    eng = Character.toLowerCase(eng);
                }
                // Each branch that consumes a following letter adds to i. The for loop's own i++
                // then steps past the consumed letters.
                switch (eng) {
                    case 'a':
                        chars = "а";
                        break;
                    case 'b':
                        chars = "б";
                        break;
                    case 'v':
                    case 'w':
                        chars = "в";
                        break;
                    case 'g':
                        chars = "г";
                        break;
                    case 'd':
                        chars = "д";
                        break;
                    case 'e':

                        // "eh" becomes э and swallows the h. Any other e becomes е.
                        if (English_next == 'h') {
                            chars = "э";
                            i++;

                        } else {
                            chars = "е";
                        }

                        break;
                    case 'z':

                        if (English_next == 'h') {
                            chars = "ж";
                            i++;

                        } else {
                            chars = "з";
                        }

                        break;
                    case 'i':
                        // "iy" gives two letters, ий. "iu" and "ia" fold into ю and я.
                        if (English_next == 'y') {
                            chars = "ий";
                            i++;
                        } else if (English_next == 'u') {
                            chars = "ю";
                            i++;
                        } else if (English_next == 'a') {
                            chars = "я";
                            i++;
                        } else {
                            chars = "и";
                        }
                        break;

                    case 'y':
                        // Groups that start with y: "ye", "yo", "yu" and "ya" give е, ё, ю and я,
                        // and "yy" gives ый. A lone y falls through to у.
                        if (English_next == 'e') {
                            chars = "е";
                            i++;
                        } else if (English_next == 'o') {
                            chars = "ё";
                            i++;
                        } else if (English_next == 'u') {
                            chars = "ю";
                            i++;
                        } else if (English_next == 'a') {
                            chars = "я";
                            i++;
                        } else if (English_next == 'y') {
                            chars = "ый";
                            i++;
                        } else {
                            chars = "у";
                        }
                        break;
                    case 'j':
                        // j follows the same vowel pairs as y, but a lone j becomes ж rather than
                        // у.
                        if (English_next == 'e') {
                            chars = "е";
                            i++;
                        } else if (English_next == 'o') {
                            chars = "ё";
                            i++;
                        } else if (English_next == 'u') {
                            chars = "ю";
                            i++;
                        } else if (English_next == 'a') {
                            chars = "я";
                            i++;
                        } else {
                            chars = "ж";
                        }
                        break;
                    case 'k':

                        if (English_next == 'h') {
                            chars = "х";
                            i++;
                        } else {
                            chars = "к";
                        }

                        break;

                    case 'l':
                        chars = "л";
                        break;
                    case 'm':
                        chars = "м";
                        break;
                    case 'n':
                        chars = "н";
                        break;
                    case 'o':
                        chars = "о";
                        break;
                    case 'p':
                        chars = "п";
                        break;
                    case 'r':
                        chars = "р";
                        break;
                    case 's':

                        // With "sh" matched, two further characters are checked. "shch" becomes щ,
                        // and i += 3 skips the three letters that follow s. For "shc" not followed
                        // by h, only the h is consumed: "shca" yields ш, then к from the c, then
                        // а.
                        if (English_next == 'h') {
                            // "shch" is consumed as a whole, "sh" otherwise
                            chars = "ш";
                            if (i + 2 < key.length() && key.charAt(i + 2) == 'c') {
                                if (i + 3 < key.length() && key.charAt(i + 3) == 'h') {
                                    chars = "щ";
                                    i += 3;

                                } else {
                                    i++;
                                }

                            } else {
                                i++;
                            }

                        } else if (English_next == 'c' && i + 2 < key.length() && key.charAt(i + 2) == 'h') {
                            chars = "щ";
                            i += 2;
                        } else {
                            chars = "с";
                        }

                        break;
                    // An h reaches this branch only when no preceding letter has already consumed
                    // it, for example at the start of a word.
                    case 'h':
                    case 'x':
                        chars = "х";
                        break;
                    case 'f':
                        chars = "ф";
                        break;

                    case 'q':
                        // "qp" gives ф and a lone q gives я. These two inputs are the only ones
                        // that produce something for q.
                        if (English_next == 'p') {
                            chars = "ф";
                            i++;
                        } else {
                            chars = "я";
                        }
                        break;

                    case 'c':
                        // "ch" gives ч; a c on its own gives к.
                        if (English_next == 'h') {
                            chars = "ч";
                            i++;
                        } else {
                            chars = "к";
                        }
                        break;

                    case 't':
                        // A "ts" pair folds into ц and consumes the s. Otherwise t gives т.
                        if (English_next == 's' || English_next == 'с') {
                            chars = "ц";
                            i++;
                        } else {
                            chars = "т";
                        }
                        break;
                    case 'u':
                        chars = "у";
                        break;
                    case ' ':
                        chars = " ";
                        break;
                    case '-':
                        chars = "-";
                        break;
                }
                // Case is handled the same way as in translitRUEN: an uppercase first letter of a
                // group capitalizes the whole mapped output.
                result = result + (upper ? CommonUtils.capitalize(chars) : chars);
            }
        }


        return result;
    }

}
