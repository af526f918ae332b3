// Part of the stand-in for the app's HTTP backend (the PHP server behind R.string.url, not in this
// repository). One backend call, such as "login.php".
package backend;

/** Answers one call. Runs under the model's lock; what it returns is written as the JSON body. */
public interface Call {
	Json.Obj answer(Req r) throws Exception;
}
