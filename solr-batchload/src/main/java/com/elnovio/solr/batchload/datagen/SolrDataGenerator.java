/*
 * Produces random test strings and keyed test lines for the batch loader. A static initializer
 * fills three letter pools once, at class load, before any generator runs. The general pool holds
 * ASCII, Latin-1, Latin Extended-A/B and Greek letters, the Polish pool holds ASCII letters plus
 * the Polish diacritics, and the third pool holds Greek letters only. Each single-string generator
 * draws 8 letters from one pool, and the array generators call them ITERATIONS times. The keyed
 * generators put two comma-separated keys and Utils.KEY_VALUE_DELIM in front of each random
 * string, which is the line shape that SolrKeyGeneratorBase splits.
 */
package com.elnovio.solr.batchload.datagen;

import com.elnovio.solr.batchload.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class SolrDataGenerator {

  /**
   * Length of every array returned by the generate*Strings and generate*FirstNames methods.
   */
  public static final int ITERATIONS = 100;

  /**
   * Letter pools sampled by the random string generators; each stays null until its builder runs
   * from the static block at class load.
   */
  private static Character[] charArray;
  private static Character[] polishCharArray;
  private static Character[] greekCharArray;

  private static final Character[] specialPolishChars = {
      'Ą',
      'Ć',
      'Ę',
      'Ł',
      'Ń',
      'Ó',
      'Ś',
      'Ź',
      'Ż',
      'ą',
      'ć',
      'ę',
      'ł',
      'ń',
      'ó',
      'ś',
      'ź',
      'ż'
  };

  /**
   * Position-aligned with specialPolishChars: entry i here is the ASCII fold of entry i there, so
   * both arrays must keep the same length and order; Ź and Ż both fold to Z.
   */
  private static final Character[]  specialPolishAsciiFoldedChars = {
      'A',
      'C',
      'E',
      'L',
      'N',
      'O',
      'S',
      'Z',
      'Z',
      'a',
      'c',
      'e',
      'l',
      'n',
      'o',
      's',
      'z',
      'z'
  };

  /**
   * Runs each pool builder once when the class loads, so the arrays are filled before any public
   * method reads them.
   */
  static
  {
    generateGeneralData();
    generatePolishData();
    generateGreekData();
  };

  /**
   * Filters by Character.isLetter, so code points in a range that are unassigned or are not
   * letters (the Greek block also holds punctuation and signs) are dropped and the pools hold
   * letters only.
   */
  private static void addCharIfLetter(char c, List<Character> list){
    if(Character.isLetter(c)){
      list.add(c);
    }
  }

  private static void generateGeneralData(){
    List<Character> characterList = new ArrayList<Character>(0x10FFFF);
    //adding English letters
    for(char c = 0x0041; c <= 0x005A; c++){
      addCharIfLetter(c, characterList);
    }

    for(char c = 0x0061; c <= 0x007A; c++){
      addCharIfLetter(c, characterList);
    }

    //adding Latin-1 glyphs (Extended Latin)
    for(char c = 0x00C0; c <= 0x00FF; c++){
      addCharIfLetter(c, characterList);
    }

    //adding Latin Extended - A glyphs
    for(char c = 0x0100; c <= 0x017F; c++){
      addCharIfLetter(c, characterList);
    }

    //adding Latin Extended - B glyphs
    for(char c = 0x0180; c <= 0x024F; c++){
      addCharIfLetter(c, characterList);
    }

    //adding Greek letters
    for(char c = 0x0370; c <= 0x03FF; c++){
      addCharIfLetter(c, characterList);
    }

    charArray = characterList.toArray(new Character[characterList.size()]);
  }

  private static void generatePolishData(){
    List<Character> characterList = new ArrayList<Character>(0x10FFFF);

    //adding English letters
    for(char c = 0x0041; c <= 0x005A; c++){
      addCharIfLetter(c, characterList);
    }

    for(char c = 0x0061; c <= 0x007A; c++){
      addCharIfLetter(c, characterList);
    }

    // Appends the 18 diacritics after the 52 ASCII letters, giving a pool of 70, so each draw
    // lands on a diacritic with odds of 18 in 70.
    characterList.addAll(Arrays.asList(specialPolishChars));

    polishCharArray = characterList.toArray(new Character[characterList.size()]);
  }

  private static void generateGreekData(){
    List<Character> characterList = new ArrayList<Character>(0x10FFFF);

    //adding Greek letters
    for(char c = 0x0370; c <= 0x03FF; c++){
      addCharIfLetter(c, characterList);
    }

    greekCharArray = characterList.toArray(new Character[characterList.size()]);
  }

  public static String generateRandomUnicodeString(){
    Random random = new Random();

    StringBuilder sb = new StringBuilder();

    for(int i = 0; i < 8; i++){
      // nextInt(Integer.MAX_VALUE) is never negative, so the remainder is always a valid index
      // from 0 to length-1; e.g. a draw of 145 on the 70-letter Polish pool selects index 5.
      sb.append(charArray[random.nextInt(Integer.MAX_VALUE) % charArray.length]);
    }

    return sb.toString();
  }

  public static String generateRandomPolishString(){
    Random random = new Random();

    StringBuilder sb = new StringBuilder();

    for(int i = 0; i < 8; i++){
      sb.append(polishCharArray[random.nextInt(Integer.MAX_VALUE) % polishCharArray.length]);
    }

    return sb.toString();
  }

  /**
   * Returns the 18 Polish diacritics in array order; the method below returns their ASCII folds in
   * the same positions, so the two strings line up char by char.
   */
  public static String generatSpecialPolishCharString(){
    StringBuilder sb = new StringBuilder();

    for(Character cp : specialPolishChars) {
      sb.append(cp.charValue());
    }

    return sb.toString();
  }

  public static String generatSpecialPolishAsciiFoldedCharString(){
    StringBuilder sb = new StringBuilder();

    for(Character cp : specialPolishAsciiFoldedChars) {
      sb.append(cp.charValue());
    }

    return sb.toString();
  }

  public static String generateRandomGreekString(){
    Random random = new Random();

    StringBuilder sb = new StringBuilder();

    for(int i = 0; i < 8; i++){
      sb.append(greekCharArray[random.nextInt(Integer.MAX_VALUE) % greekCharArray.length]);
    }

    return sb.toString();
  }

  public static String[] generateRandomStrings(){
    String[] data = new String[ITERATIONS];

    for(int i = 0; i < ITERATIONS; i++){
      data[i] = generateRandomUnicodeString();
    }

    return data;
  }

  /**
   * Same output kind as generateRandomStrings: ITERATIONS strings of 8 letters from the general
   * pool.
   */
  public static String[] generateRandomUnicodeFirstNames(){
    String[] data = new String[ITERATIONS];

    for(int i = 0; i < ITERATIONS; i++){
      data[i] = generateRandomUnicodeString();
    }

    return data;
  }

  public static String[] generateRandomPolishFirstNames(){
    String[] data = new String[ITERATIONS];

    for(int i = 0; i < ITERATIONS; i++){
      data[i] = generateRandomPolishString();
    }

    return data;
  }

  public static String[] generateRandomGreekFirstNames(){
    String[] data = new String[ITERATIONS];

    for(int i = 0; i < ITERATIONS; i++){
      data[i] = generateRandomGreekString();
    }

    return data;
  }

  /**
   * Each line becomes "n1,n2," + KEY_VALUE_DELIM + a random string, with both keys in
   * 0..Integer.MAX_VALUE-1; String.split drops the trailing empty field, so key offsets 0 and 1
   * are the two numbers that IntegerKeyGenerator parses.
   */
  public static String[] generateNumericallyKeyedStrings() {
    String[] data = generateRandomStrings();
    Random random = new Random();

    for(int i = 0; i < ITERATIONS; i++){
      data[i] = random.nextInt(Integer.MAX_VALUE) + ""                  +  ","   +
                random.nextInt(Integer.MAX_VALUE) + "," +
                Utils.KEY_VALUE_DELIM + data[i];
    }
    return data;
  }

  /**
   * Same line shape as the numeric variant, but both keys are 8-letter strings from the general
   * pool, suited to StringKeyGenerator and its byte-order sort.
   */
  public static String[] generateLexicographicallyKeyedStrings(){
    String[] data = generateRandomStrings();

    for(int i = 0; i < ITERATIONS; i++){
      data[i] = generateRandomUnicodeString()  + ""                  +  ","     +
          generateRandomUnicodeString() + "," +
          Utils.KEY_VALUE_DELIM + data[i];
    }
    return data;
  }

  /**
   * Fixed word list with repeated entries such as "i", "że" and "będę".
   */
  public static final String[] somePolishNamesWords =
    {"Górecki", "Katowice", "Oświęcim", "ojciec", "Rodzinski", "Włodzimierz", "Lutosławski", "Wrocław", "Krzysztof", "Penderecki", "Jacek", "Kasprzyk",
    "Zanussi", "Harnasie", "Kazimierz", "Ziemia", "Obiecana", "Dąbrowski", "Świętosław", "W", "obliczu", "Boga", "Wszechmogącego", "w", "Trójcy", "Świętej",
    "Jedynego", "ślubuję", "że", "Polsce", "Ojczyźnie", "mojej", "i", "sprawie", "całego", "Narodu", "Polskiego", "zawsze", "i", "wszędzie", "służyć", "będę",
    "że", "kraju", "Ojczystego", "i", "dobra", "narodowego", "do", "ostatniej", "kropli", "krwi", "bronić", "będę", "że", "Komisarzowi", "Naczelnej", "Rady",
    "Ludowej", "w", "Poznaniu", "i", "dowódcom", "i", "przełożonym", "swoim", "mianowanym", "przez", "tenże", "Komisariat", "zawsze", "i", "wszędzie",
    "posłuszny", "będę", "że", "w", "ogóle", "tak", "zachowywać", "się", "będę", "jak", "przystoi", "na", "mężnego", "i", "prawego", "żołnierza-Polaka",
    "że", "po", "zjednoczeniu", "Polski", "złożę", "przysięgę", "żołnierską", "ustanowioną", "przez", "polską", "zwierzchność", "państwową"};
}
