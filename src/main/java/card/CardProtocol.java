package card;

/**
 * The card's protocol marker that ThaiIdCard holds; nothing is called on it.
 */
public class CardProtocol {
}
