/*
 * Abstract contract for auth handlers that rewrite an outgoing request and judge a response by
 * code, data, user, endpoint and transaction.
 */
package AlbeRix;

abstract class AbstractAuthHandler
{	
	protected abstract FieldExpression transformRequest(FieldExpression request);
	protected abstract boolean handleResponse(int code,String data,String userId,
																	String endpoint,String transactionId);
}
