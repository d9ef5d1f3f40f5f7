/*
 * Contract for one request/response exchange, with the response length returned through
 * responseLength[0].
 */
package reader.exchange;

public interface ApduExchange
{
	public int exchange(byte[] request, int requestLength, byte[] response, int[] responseLength);
}
