package ice.ssl;

import java.security.SecureRandom;

/**
* An adapter for generating random numbers. This prevents the
* multiplication of instances of the SecureRandom class, while
* allowing the asynchronous initialization of this generator.
* The caller of the methods of this class can wait until the
* initialization is complete before proceeding.
*/

final class RandomAdapter {

	/**
	* the secure random generator used by this adapter.
	*/

	SecureRandom random;

	/**
	* true when the generator is initialized and ready to be
	* used.
	*/

	private boolean ready=false;

	/**
	* Generates random bytes.
	* @param b The result returned in that array
	*/

	public synchronized void nextBytes(byte[] b){

		while(!ready){
			try{
				this.wait();
			} catch(InterruptedException e){}
		}
		random.nextBytes(b);
	}

	/**
	* Returns the secure random used by this class. Waits if the
	* secure random has not been init.
	*/

	public synchronized SecureRandom getSecureRandom(){
		while(!ready){
			try{
				this.wait();
			} catch(InterruptedException e){}
		}
		return random;
	}

	/**
	* Initializes the generator with random data from the system.
	*/

	public synchronized void init(){


		random=new SecureRandom();
		random.nextBytes(new byte[2]);
		ready=true;
		this.notifyAll();
	}

	/**
	* Replaces the secure random by one seeded with the given entropy.
	* @param b The entropy.
	*/

	public synchronized void setSeed(byte[] b){
		random=new SecureRandom(b);
		random.nextBytes(new byte[2]);
		ready=true;
		this.notifyAll();
	}
}
