package com.solletor.scriptures.dto;

	/**
	 * This class is used to map the columns in the database to the object attributes in 
	 * the application layer, for ease of querying data and updating data.
	 */
	public class Books {

		/**
		 * Each field is filled only through its setter, with no checks, so null titles or negative
		 * ids are stored as given.
		 */
		private String shortTitle;
		private String title;
		private String ldsRefId;
		private int summary;
		private int bookId;
		private String yanceyId;
		private int gwBookId;
		
		/**
		 * Leaves every field unset: strings read null, and the ids and summary read 0 until their
		 * setters run.
		 */
		public Books() 	
		{
			
		}
		/**
		 * This method returns the id of the book, which is the unique identifier 
		 * in the database table books. 
		 * @return id of the book.
		 */
		public int getBookId(){
			return bookId;
		}
		
		/**
		 * This method sets the id of the book, which is the unique identifier 
		 * in the database table books. 
		 * @param bookId
		 */
		public void setBookId(int bookId) {
			this.bookId = bookId;
		}
		
		/**
		 * This method returns the short title, or abbreviation, for the book.
		 * @return short title for the book.
		 */
		public String getShortTitle(){
			return shortTitle;
		}
		
		/**
		 * This method is used to store the short title of the book.
		 * @param shortTitle
		 */
		public void setShortTitle(String shortTitle) {
			this.shortTitle = shortTitle;
		}
		
		/**
		 * This method returns the title of the book, such as Doctrine and Covenants
		 * or Jacob.
		 * @return title of the book.
		 */
		public String getTitle(){
			return title;
		}

		/**
		 * This method is used to store the title of the book.
		 * @param title
		 */
		public void setTitle(String title) {
			this.title = title;
		}

		/**
		 * This method returns the reference identifier of the book.
		 * @return reference id of the book.
		 */
		public String getRefId() {
			// Reads the ldsRefId field; the accessor pair uses the shorter RefId name.
			return ldsRefId;
		}

		/**
		 * This method is used to set the reference identifier of the book.
		 */
		public void setRefId(String ldsRefId) {
			this.ldsRefId = ldsRefId;
		}

		/**
		 * This method returns the summary indicator of the book. 
		 * @return summary indicator.
		 */
		public int getSummary() {
			return summary;
		}

		/**
		 * This method is used to set the summary indicator of the book.
		 * @param summary
		 */
		public void setSummary(int summary) {
			this.summary = summary;
		}

		/**
		 * This method returns the Yancey ID for the book
		 * @return The yancey id of the book
		 */
		public String getYanceyId() {
			return yanceyId;
		}

		/**
		 * @param yanceyId The yancey id to set for this book.
		 */
		public void setYanceyId(String yanceyId) {
			this.yanceyId = yanceyId;
		}

		/**
		 * Returns 0 when setGwBookId was never called.
		 */
		public int getGwBookId() {
			return gwBookId;
		}

		public void setGwBookId(int gwBookId) {
			this.gwBookId = gwBookId;
		}

}
