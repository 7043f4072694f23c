package DNDE;

import static DNDE.Show.*;
import static org.junit.Assert.*;
import static suite.Phone.*;

import org.junit.Test;

public class QuizTest {

	private static int level() throws Exception {
		return getInt("quizState");
	}

	private static boolean is(String field) throws Exception {
		return (Boolean) get(field);
	}

	/** Play behind the padlock: the name (typed, or the stored one kept), the quiz's intro, level 1 and its intro. */
	private static void toLevelOne() throws Exception {
		toMenu();
		menu(2);
		set("campaignMode", true); // stands for the padlocked entry
		enterName();
		key(LEFT_SOFT);
		assertEquals(8, mode());
		assertEquals(2, level()); // the intro dialog
		key(LEFT_SOFT);
		assertEquals(1, level()); // the level grid, the cursor on level 1
		key(FIRE);
		assertEquals(3, level()); // the level intro
		assertEquals(1, getInt("quizLevel"));
		key(FIRE);
		until(() -> level() == 5); // the questions are loaded
		assertEquals(((int[][]) get("questionKinds"))[0].length, getInt("questionCount"));
	}

	/** Opens the next question and answers it the way handleQuizKey checks the choice. */
	private static void answer(boolean right) throws Exception {
		int q = getInt("questionIndex");
		until(() -> is("bannerShown") && !is("bannerOpening")); // the "Question n" banner
		key(FIRE);
		int correct = ((int[]) get("correctAnswers"))[q];
		while (getInt("selectedAnswer") != correct == right) {
			key(DOWN);
		}
		key(FIRE);
		until(() -> getInt("questionIndex") != q || level() != 5);
	}

	@Test
	public void levelOneWonHandsOnToTheBoxGameWhoseDealIsTheLevelsResult() throws Exception {
		toLevelOne();
		int questions = getInt("questionCount");
		int answered = 0;
		while (level() == 5) {
			answer(true);
			answered++;
		}
		assertEquals(6, level());
		assertTrue(is("quizWon")); // won: all questions but one right is enough
		assertEquals(questions - 1, answered);
		assertEquals(questions - 1, getInt("correctCount"));

		key(FIRE);
		assertEquals(7, level()); // the level's prize
		int prize = ((int[]) get("levelPrizes"))[0];
		assertTrue(String.join(" ", (String[]) get("messageLines")).contains("\u00a35.000")); // 5000, grouped

		key(FIRE);
		assertEquals(17, mode());
		until(() -> mode() == 9);
		assertTrue(is("campaignMode"));
		key(RIGHT_SOFT); // skips the host's intro
		until(() -> sub() == 0 && getInt("introDialog") == 69);
		key(RIGHT_SOFT);
		until(() -> sub() == 2 && getInt("boardPhase") == 2);
		playToOffer();
		int offer = getInt("currentOffer");
		key(LEFT_SOFT); // deal
		until(() -> sub() == 9 && getInt("resultStage") >= 2);
		// the result screen has recorded the deal as level 1's result if it reaches the level's prize (in hundreds),
		// and then moved the grid's cursor on
		int[] history = (int[]) get("levelScores");
		assertEquals(offer / 100 >= prize ? offer / 100 : 0, history[0]);
		assertEquals(history[0] != 0 ? 2 : 1, getInt("quizLevel"));
		finishGame();
	}

	@Test
	public void twoWrongAnswersLoseTheLevelAndGoBackToTheGrid() throws Exception {
		toLevelOne();
		answer(false);
		assertEquals(5, level());
		answer(false);
		assertEquals(6, level());
		assertFalse(is("quizWon")); // lost

		key(FIRE);
		assertEquals(1, level()); // the grid again, level 1 still open
		key(FIRE);
		assertEquals(3, level());
		assertEquals(1, getInt("quizLevel"));
		key(RIGHT_SOFT);
		assertEquals(1, level());
		key(RIGHT_SOFT);
		assertEquals(7, mode()); // back to the main menu
		menu(9);
		key(LEFT_SOFT);
		until(suite.Phone::ended);
	}
}
